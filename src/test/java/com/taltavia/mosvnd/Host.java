/*
 * Prepares the Robolectric host before a test launches the app. It links the fixed path
 * /data/data/<package> to the application's real data directory, with its databases folder made
 * first, and marks external storage mounted, so code using the device layout finds the test's
 * files.
 */
package com.taltavia.mosvnd;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Plays the device's part before the app starts: its data folder at /data/data/<package>, mounted external storage. */
public final class Host {

    private Host() {
    }

    public static void prepare() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Path link = Paths.get("/data/data/" + context.getPackageName());
            Files.createDirectories(link.getParent());
            // An earlier run's link is removed first, because createSymbolicLink fails when the
            // path already exists; deleteIfExists removes the link itself, not its target.
            Files.deleteIfExists(link);
            Files.createDirectories(context.getDataDir().toPath().resolve("databases"));
            Files.createSymbolicLink(link, context.getDataDir().toPath());
        } catch (IOException e) {
            // A setup failure is rethrown unchecked so the calling test stops at once.
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
