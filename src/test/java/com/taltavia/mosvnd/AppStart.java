/*
 * Launches the app as a device would and captures the screen it settles on. Screens.launch starts
 * the launcher screen and Screens.idle lets it move on. The window is then laid out by hand,
 * rendered to a PNG, and the screen class and title are printed.
 */
package com.taltavia.mosvnd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (the README's start command): the manifest's launcher screen,
 * then the screen it leads to; prints that screen's title and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Screens.launch();
        Screens.idle(600);
        Activity screen = Screens.next();
        View root = screen.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels. The explicit measure and layout
        // give the window the bitmap's 480 by 800 size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CharSequence title = screen instanceof AppCompatActivity ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + " \"" + title + "\" -> target/screen.png");
    }
}
