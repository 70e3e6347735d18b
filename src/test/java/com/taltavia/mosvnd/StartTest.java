/*
 * Drives the app's launch path under Robolectric and checks where it lands. A fresh install goes
 * from InitActivity to SettingActivity, with the database file copied into place. A database that
 * already holds a user row sends the next launch to LoginActivity. Both tests call
 * Screens.idle(600) so that InitActivity has moved on before Screens.next() reads the screen it
 * started.
 */
package com.taltavia.mosvnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.utils.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallCopiesTheSchemaAndOpensSettings() {
        Activity init = Screens.launch();
        assertTrue(init instanceof InitActivity);
        Screens.idle(600);
        assertTrue(Screens.next() instanceof SettingActivity);
        assertTrue(new File(DBManager.DB_PATH, DBManager.DB_NAME).isFile());
    }

    @Test
    public void storedVendorAndUserOpenLogin() {
        Screens.launch();
        Screens.idle(600);
        Screens.next();
        // The first launch created the database file, so the user row can be written straight into
        // TXD000AMU11. The second launch then finds that row and expects to open LoginActivity
        // with its title set.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DBManager.DB_PATH + "/" + DBManager.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO TXD000AMU11 (VNDNO, EMPID, NM, PSWD) VALUES (?, ?, ?, ?)", new Object[]{"V001", "E001", "王小明", "x"});
        db.close();
        Screens.start(Screens.launchIntent());
        Screens.idle(600);
        Activity next = Screens.next();
        assertTrue(next instanceof LoginActivity);
        assertEquals(next.getString(R.string.activity_name_login), ((AppCompatActivity) next).getSupportActionBar().getTitle().toString());
    }
}
