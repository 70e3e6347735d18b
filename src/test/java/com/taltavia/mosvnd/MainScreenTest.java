/*
 * Robolectric tests of the main screen, run against a StubServer that is started before and
 * stopped after every test. They check the signed-in header, the encrypted daily zip backup and
 * its BACKUPTIME row in TXD000SEPA1, and the update offer when the stored APPVER is raised. They
 * also check the toast when the download server is gone and the copy of the bundled PDF manual to
 * external storage. Screens and Session drive the app; the static text, backups and main helpers
 * are shared with other test classes in the package.
 */
package com.taltavia.mosvnd;

import static com.taltavia.mosvnd.AccountTest.app;
import static com.taltavia.mosvnd.AccountTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The main screen: its header, the version check and 程式更新, the daily backup and the manual. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names another kind of view.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only builds the path of the backup folder on external storage; nothing is created here.
     */
    static File backups() {
        return new File(Environment.getExternalStorageDirectory(), "MOSVND/backup");
    }

    /**
     * Each call starts a fresh MainActivity, so its start-up work runs again; backupRunsOnceADay
     * relies on this to trigger a backup check per call.
     */
    static Activity main() {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void mainShowsTheUserAndBacksUpTheDatabase() throws Exception {
        Host.prepare();
        // An old-dated zip is placed first; the single zip found afterwards, named with today's
        // stamp, shows it was replaced rather than kept beside the new one.
        assertTrue(backups().mkdirs() && new File(backups(), "backup_mosvnd_20200101_000000.zip").createNewFile());
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        Date now = new Date();
        assertEquals(List.of("V001", "廠商V001", "E001", "王大明", new SimpleDateFormat("MM/dd").format(now)),
                List.of(text(main, R.id.txtVNDNO), text(main, R.id.txtVNDNM), text(main, R.id.txtEMPID), text(main, R.id.txtNM), text(main, R.id.txtDATE)));
        Calendar c = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one indexes
        // the seven-character string: a Wednesday (4) picks index 3.
        assertEquals("星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1), text(main, R.id.txtWEEK));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layDLAPK).getVisibility());
        // String.valueOf turns a missing toast (null) into "null", so startsWith cannot throw.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("APP已有新版本"));
        String stamp = rows("SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='BACKUPTIME'").get(0);
        // The stamp must be today's date in yyyyMMdd, a space and six time digits; its first eight
        // characters are then expected in the zip name.
        assertTrue(stamp, stamp.matches(new SimpleDateFormat("yyyyMMdd").format(now) + " \\d{6}"));
        String[] zips = backups().list();
        assertEquals(1, zips.length);
        assertTrue(zips[0], zips[0].startsWith("backup_mosvnd_" + stamp.substring(0, 8) + "_"));
        ZipFile zip = new ZipFile(new File(backups(), zips[0]));
        assertTrue(zip.isEncrypted());
        // The zip is password protected and its first entry is the database file, named mosvnd.
        assertEquals("mosvnd", zip.getFileHeaders().get(0).getFileName());
    }

    @Test
    public void backupRunsOnceADay() {
        Screens.launch();
        Screens.idle(600);
        main();
        File[] first = backups().listFiles();
        assertEquals(1, first.length);
        // With the first zip deleted, a second start on the same day makes none, so the stored
        // BACKUPTIME decides, not the folder contents.
        assertTrue(first[0].delete());
        main();
        assertEquals(0, backups().list().length);
        // Moving the stamp back 25 hours puts it on an earlier date at any hour of the day, so the
        // next start must back up again.
        String yesterday = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
        app()._databse.getWritableDatabase().execSQL("UPDATE TXD000SEPA1 SET SETID=? WHERE MODID='SYS' AND PARMID='BACKUPTIME'", new Object[]{yesterday});
        main();
        assertEquals(1, backups().list().length);
    }

    @Test
    public void newerVersionOffersTheUpdateWhichOpensTheInstaller() throws Exception {
        Session.signIn(server, "V001", "E001", "1234");
        // Polls until the token stored for E001 equals the app's login token, so the main screen
        // started next sees a finished sign-in.
        Screens.waitUntil(() -> rows("SELECT TOKEN FROM TXD000AMU11 WHERE EMPID='E001'").contains(app()._LOGIN_TOKEN));
        // Raising the stored APPVER to 2.0 makes the next main screen show layDLAPK and a toast
        // quoting that version.
        app()._databse.getWritableDatabase().execSQL("UPDATE TXD000SEPA1 SET SETID='2.0' WHERE MODID='SYS' AND PARMID='APPVER'");
        Activity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layDLAPK).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("APP已有新版本 (2.0)。"));
        Screens.pause();
        Screens.click(main, R.id.layDLAPK);
        // The download runs in the background, so the test polls until an activity start is
        // recorded.
        Screens.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data Uri names a file with exactly the stub APK's bytes, so the download
        // was saved whole.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/MOSVND_update.apk")), Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void updateWithoutConnectionSaysSo() {
        Screens.launch();
        Screens.idle(600);
        Activity main = main();
        // The app is pointed at the server's address before the server stops, so the tap tries a
        // known address with nothing answering.
        app()._HTTP_IP = server.address();
        server.stop();
        Screens.pause();
        Screens.click(main, R.id.layDLAPK);
        Screens.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下載連線失敗: "));
    }

    @Test
    public void manualIsCopiedAndOpened() throws Exception {
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        Screens.pause();
        Screens.click(main, R.id.imgBtnINFO);
        // The tap copies the asset out to MOSVND/PDF before the viewer intent is sent; the byte
        // comparison below checks the copy is complete.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(Environment.getExternalStorageDirectory(), "MOSVND/PDF/operationdoc.pdf");
        assertEquals(pdf.getPath(), view.getData().getPath());
        try (InputStream in = main.getAssets().open("operationdoc.pdf")) {
            assertTrue(Arrays.equals(in.readAllBytes(), Files.readAllBytes(pdf.toPath())));
        }
    }
}
