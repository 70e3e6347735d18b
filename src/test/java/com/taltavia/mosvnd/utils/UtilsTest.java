/*
 * Unit tests for the utils package under Robolectric. They cover date and time formatting, string
 * and number helpers, DES3 round trips, cursor reading by column type, the double-click guard,
 * DBInit's list query, and the application's sound and storage helpers. Several tests read
 * ShadowCloseGuard's error count before and after a call. A cursor or other resource left unclosed
 * by the code under test raises that count and fails the assertion.
 */
package com.taltavia.mosvnd.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void datesAreYearFirstInTheFormsTheirCallersParse() throws Exception {
        // getDate must equal today in yyyyMMdd and getTime3 must be six digits. The last assertion
        // joins the two and parses them back with stringToDate using "yyyyMMdd HHmmss", then
        // reformats, so any change in either format breaks the round trip.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, Utils.getDate());
        assertTrue(Utils.getTime3().matches("\\d{6}"));
        assertTrue(Utils.getSYSDateForCheck().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // For getDate2 plus getTime2 only the year prefix is checked, which leaves their
        // separators open. getTime must contain neither ':' nor '/'.
        assertTrue((Utils.getDate2() + " " + Utils.getTime2()).startsWith(today.substring(0, 4)));
        assertFalse(Utils.getTime().contains(":") || Utils.getTime().contains("/"));
        assertEquals(Utils.getDate() + " " + Utils.getTime3(),
                new SimpleDateFormat("yyyyMMdd HHmmss").format(Utils.stringToDate(Utils.getDate() + " " + Utils.getTime3(), "yyyyMMdd HHmmss")));
    }

    /**
     * The text uses slashes and has no time part, so parsing it against a dash-and-colon pattern
     * must throw ParseException.
     */
    @Test(expected = ParseException.class)
    public void stringToDateRefusesTextOfAnotherPattern() throws Exception {
        Utils.stringToDate("2024/01/31", "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void isNullAndIsEqual() {
        // isNull treats the empty string like null. isEqual is case-sensitive, counts two nulls as
        // equal, and counts null against a value as unequal.
        assertTrue(Utils.isNull(null));
        assertTrue(Utils.isNull(""));
        assertFalse(Utils.isNull("N"));
        assertTrue(Utils.isEqual("Y", "Y"));
        assertFalse(Utils.isEqual("Y", "y"));
        assertFalse(Utils.isEqual(null, "Y"));
        assertTrue(Utils.isEqual(null, null));
    }

    @Test
    public void md5IsLowercaseHexAndTextRulesHold() {
        // The digest must be 32 lowercase hex characters.
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", Utils.doMD5("1234"));
        assertEquals("1公告", Utils.replaceHtmlTag("<p>1<br/>公告</p>"));
        // The delta is 0.0, so double_add must give exactly 0.3, where plain 0.1 + 0.2 gives
        // 0.30000000000000004 in double arithmetic.
        assertEquals(0.3, Utils.double_add(0.1, 0.2), 0.0);
        // With the flag true, ten CJK characters must count as 10.
        assertEquals(10, Utils.lengthForDB("檢查值檢查值檢查值一", true));
    }

    @Test
    public void des3RoundTripsAndRefusesAChangedByte() {
        byte[] plain = "photo bytes".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = DES3Utils.encryptMode(plain);
        assertArrayEquals(plain, DES3Utils.decryptMode(sealed));
        // Flipping the lowest bit of the last byte must make decryptMode return null, with no
        // exception and no altered bytes.
        sealed[sealed.length - 1] ^= 1;
        assertNull(DES3Utils.decryptMode(sealed));
    }

    @Test
    public void cursorUtilsReadsEveryColumnType() {
        MatrixCursor c = new MatrixCursor(new String[]{"S", "I", "F", "B", "N"});
        // One value of each cursor type plus a null. The string and the UTF-8 bytes carry
        // surrounding spaces, which getUtf8StringOrEmpty must trim. A null cell and an unknown
        // column name both give "".
        c.addRow(new Object[]{" a ", 3L, 2.5, " 值 ".getBytes(StandardCharsets.UTF_8), null});
        c.moveToFirst();
        assertEquals("a", CursorUtils.getUtf8StringOrEmpty(c, "S"));
        assertEquals("3", CursorUtils.getUtf8StringOrEmpty(c, "I"));
        assertEquals("2.5", CursorUtils.getUtf8StringOrEmpty(c, "F"));
        assertEquals("值", CursorUtils.getUtf8StringOrEmpty(c, "B"));
        assertEquals("", CursorUtils.getUtf8StringOrEmpty(c, "N"));
        assertEquals("", CursorUtils.getUtf8StringOrEmpty(c, "MISSING"));
    }

    @Test
    public void buttonUtilsRefusesASecondClickInsideTheWindow() throws Exception {
        // The click guard keeps its state between calls, so the first sleep puts any earlier click
        // with id 1 outside the window. The call 20 ms later falls inside the window, and the call
        // 1100 ms after that falls outside it again.
        Thread.sleep(1100);
        assertFalse(ButtonUtils.isFastDoubleClick(1));
        Thread.sleep(20);
        assertTrue(ButtonUtils.isFastDoubleClick(1));
        Thread.sleep(1100);
        assertFalse(ButtonUtils.isFastDoubleClick(1));
    }

    @Test
    public void databaseHelpersListRowsAlignedCloseTheirCursorAndCloseWithoutThrowing() {
        DBInit db = new DBInit(RuntimeEnvironment.getApplication());
        assertTrue(db.createTable("CREATE TABLE T (A TEXT, B TEXT, C TEXT)"));
        db.getWritableDatabase().execSQL("INSERT INTO T VALUES ('a', NULL, 'c'), ('d', 'e', 'f')");
        int open = ShadowCloseGuard.getErrors().size();
        // The null in column B comes back as "", and values are flattened row after row. The
        // close-guard count must not grow, which shows the helper closed its cursor.
        assertEquals(Arrays.asList("a", "", "c", "d", "e", "f"), db.getData2ArrayListBySql("SELECT A, B, C FROM T"));
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        db.close();
        // closeDatabase on a newly made DBManager must not throw.
        new DBManager(RuntimeEnvironment.getApplication()).closeDatabase();
    }

    @Test
    public void applicationSoundsCloseTheirAssetAndSdPathNeedsNoCard() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // No card is mounted under Robolectric, so getSDPath must give "".
        assertEquals("", app.getSDPath());
        // Gives every media source an empty MediaInfo so the three play calls can prepare their
        // players under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        int open = ShadowCloseGuard.getErrors().size();
        app.playSaveSound();
        app.playErrorSound();
        app.playCameraSound();
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
