/*
 * Robolectric tests of the announcement list (NA016ListActivity) and the notice list
 * (NA017ListActivity) opened from the main screen, with a StubServer started and stopped around
 * each test. open signs in as V001/E001 and taps a main-screen button; awaitRows polls until the
 * list's adapter exists and checks its row count, and item reads a row's map. Read marks live in
 * TXD000NA018: confirming a notice stores one with ULMK N, and a later visit uploads pending marks
 * and sets ULMK and ULDAT. Other tests break the server path or the token to check that failures
 * are toasted and stored rows still show.
 */
package com.taltavia.mosvnd;

import static com.taltavia.mosvnd.Screens.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavia.mosvnd.dataexchange.Ws_na018data;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.NA016ListActivity;
import com.taltavia.mosvnd.wkmgt.NA017ListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/** Announcements (NA016) and notices (NA017, read marks NA018) from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private StubServer server;
    /**
     * Application of the current session, set by open or by the test itself; value, count and the
     * raw inserts all need it set first.
     */
    private AppApplication app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void announcementsInEffectTodayShowNewestFirstWithoutTags() {
        // The download stores four announcements, but only two are in effect today, and the newest
        // is listed first.
        Activity list = open(R.id.imgBtn03);
        assertTrue(list instanceof NA016ListActivity);
        ListView rows = awaitRows(list, 2);
        assertEquals("停電通知", item(rows, 0).get("PUBTITLE"));
        assertEquals("安全帽規定", item(rows, 1).get("PUBTITLE"));
        assertEquals("進廠請全程配戴安全帽。", item(rows, 1).get("PUBCOMT"));
        assertEquals(4, count("TXD000NA016"));
        pause();
        Screens.click(list, R.id.btnExit);
        assertTrue(Screens.next() instanceof MainActivity);
    }

    @Test
    public void anAnnouncementShowsFromItsStartDayUntilTheDayBeforeItsEnd() {
        Activity list = open(R.id.imgBtn03);
        awaitRows(list, 2);
        String insert = "INSERT INTO TXD000NA016 (ID, PUBDAT, EFDAT, DTRMNDAT, PUBTITLE, PUBCOMT) VALUES (?, ?, ?, ?, ?, '')";
        // L1 started three days ago and ends today, so it is already hidden; L2 starts tomorrow.
        // Neither may add to the two rows listed.
        app._databse.getWritableDatabase().execSQL(insert, new Object[]{"L1", day(0), day(-3), day(0), "ends today"});
        app._databse.getWritableDatabase().execSQL(insert, new Object[]{"L2", day(0), day(1), day(5), "starts tomorrow"});
        // A fresh list screen rereads the table, so the two inserts are taken into account.
        Activity again = Screens.start(new Intent(app, NA016ListActivity.class));
        awaitRows(again, 2);
        // The Back key, handled by the list's own onKeyDown, returns to MainActivity just as
        // btnExit does.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Screens.next() instanceof MainActivity);
    }

    @Test
    public void readingANoticeRecordsTheMarkAndTheNextVisitUploadsIt() throws Exception {
        Activity list = open(R.id.imgBtn04);
        assertTrue(list instanceof NA017ListActivity);
        ListView rows = awaitRows(list, 2);
        TextView badge = list.findViewById(R.id.txtUNREADCNT);
        // The badge counts unread notices: two before any is opened.
        assertEquals("2", badge.getText().toString());
        assertEquals("修復單 R0002 已派工", item(rows, 0).get("NTITITLE"));
        // Tapping the first row opens a dialog holding the notice body; its confirm button records
        // the read.
        rows.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("請攜帶空壓機濾網。"));
        sure(dialog.getWindow().getDecorView()).performClick();
        // After confirming, the badge drops to one and the list is reloaded with R0001 first, no
        // longer the read R0002.
        assertEquals("1", badge.getText().toString());
        assertEquals("修復單 R0001 已派工", item(rows(list), 0).get("NTITITLE"));
        // The mark is stored locally first: ULMK N, the signed-in employee, and a TXDAT of
        // Utils.getDate2 followed by a space and a time.
        try (Cursor c = app._databse.getWritableDatabase().rawQuery("SELECT BRRRSHTID, ULMK, TXEMP, TXDAT FROM TXD000NA018", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("NA017-0002", c.getString(0));
            assertEquals("N", c.getString(1));
            assertEquals("E001", c.getString(2));
            assertTrue(c.getString(3).startsWith(Utils.getDate2() + " "));
        }
        pause();
        Screens.click(list, R.id.btnExit);
        Activity main = Screens.next();
        pause();
        // Reopening the notice list starts the upload; the test polls because it completes in the
        // background.
        Screens.click(main, R.id.imgBtn04);
        Screens.next();
        Screens.waitUntil(() -> "Y".equals(value("SELECT ULMK FROM TXD000NA018")));
        assertEquals(Utils.getDate(), value("SELECT ULDAT FROM TXD000NA018"));
        // server.state() is JSON whose NA018 array holds the marks the server received; exactly
        // one arrived.
        JSONArray marks = new JSONObject(server.state()).getJSONArray("NA018");
        assertEquals(1, marks.length());
        assertEquals("NA017-0002", marks.getJSONObject(0).getString("BRRRSHTID"));
    }

    @Test
    public void marksGoUpOnceAndWithNothingUnreadTheBadgeHidesAndReadOpens() throws Exception {
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        app = (AppApplication) main.getApplication();
        // Three marks are seeded: one already uploaded (Y with an old ULDAT) and two pending (N).
        String insert = "INSERT INTO TXD000NA018 (ID, BRRRSHTID, NTIVNDNO, NTIEMPID, READDATE, ULMK, ULDAT, TXDAT, TXEMP) VALUES (?, ?, 'V001', 'E001', '', ?, ?, '', 'E001')";
        app._databse.getWritableDatabase().execSQL(insert, new Object[]{"NA017-0001", "NA017-0001", "Y", "20200101"});
        app._databse.getWritableDatabase().execSQL(insert, new Object[]{"NA017-0002", "NA017-0002", "N", ""});
        app._databse.getWritableDatabase().execSQL(insert, new Object[]{"NA017-0003", "NA017-0003", "N", ""});
        pause();
        Screens.click(main, R.id.imgBtn04);
        Activity list = Screens.next();
        ListView rows = awaitRows(list, 2);
        // The first row's FLAG is READ, taken from the stored mark.
        assertEquals("READ", item(rows, 0).get("FLAG"));
        // With nothing unread the badge is hidden rather than showing zero.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.txtUNREADCNT).getVisibility());
        // The uploaded mark keeps its old ULDAT; NA017-0002 becomes Y with today's date and
        // NA017-0003 becomes A with today's date, while only NA017-0002 reached the server.
        assertEquals("20200101", value("SELECT ULDAT FROM TXD000NA018 WHERE ID='NA017-0001'"));
        assertEquals("Y" + Utils.getDate(), value("SELECT ULMK || ULDAT FROM TXD000NA018 WHERE ID='NA017-0002'"));
        assertEquals("A" + Utils.getDate(), value("SELECT ULMK || ULDAT FROM TXD000NA018 WHERE ID='NA017-0003'"));
        JSONArray marks = new JSONObject(server.state()).getJSONArray("NA018");
        assertEquals(1, marks.length());
        assertEquals("NA017-0002", marks.getJSONObject(0).getString("ID"));
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Screens.next() instanceof MainActivity);
    }

    @Test
    public void aPageThatIsNoJsonIsReportedAndTheListsShowWhatIsStored() {
        // Both lists are first filled from the server, so two rows of each are stored locally.
        awaitRows(open(R.id.imgBtn03), 2);
        awaitRows(Screens.start(new Intent(app, NA017ListActivity.class)), 2);
        // A wrong context path makes the next downloads fetch a page that is not JSON.
        app._DEF_CONTEXT_PATH = "/old";
        for (Class<?> screen : new Class<?>[]{NA016ListActivity.class, NA017ListActivity.class}) {
            // Reset on each pass so the wait sees this screen's toast, not the previous one's.
            ShadowToast.reset();
            Activity list = Screens.start(new Intent(app, screen));
            Screens.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("資料下載失敗: "));
            // After the failure the two stored rows still show.
            awaitRows(list, 2);
        }
    }

    @Test
    public void aRefusedMarkEndsTheUploadWithAMessageAndRefreshesTheList() {
        Activity list = open(R.id.imgBtn04);
        // Waits only for the adapter, not a count, since its identity is compared after the
        // upload.
        Screens.waitUntil(() -> rows(list).getAdapter() != null);
        Object shown = rows(list).getAdapter();
        app._databse.getWritableDatabase().execSQL("INSERT INTO TXD000NA018 (ID, BRRRSHTID, NTIVNDNO, NTIEMPID, READDATE, ULMK, ULDAT, TXDAT, TXEMP) VALUES ('NA017-0002', 'NA017-0002', 'V001', 'E001', '', 'N', '', '', 'E001')");
        // An invalid token makes the server refuse the mark.
        app._LOGIN_TOKEN = "expired";
        // Starts the NA018 upload directly, without another visit to the list.
        new Ws_na018data(list, list, NA017ListActivity.class);
        Screens.waitUntil(() -> "上傳失敗: 登入憑證無效，請重新登入".equals(ShadowToast.getTextOfLatestToast()));
        // The refused mark keeps ULMK N.
        assertEquals("N", value("SELECT ULMK FROM TXD000NA018"));
        // A different adapter object shows the list was reloaded after the failure.
        assertNotSame(shown, rows(list).getAdapter());
    }

    /** Signs in as V001/E001 and taps the main screen's button. */
    private Activity open(int button) {
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        app = (AppApplication) main.getApplication();
        pause();
        Screens.click(main, button);
        return Screens.next();
    }

    private static ListView rows(Activity list) {
        // Both list screens keep their rows in R.id.listView.
        return list.findViewById(R.id.listView);
    }

    /**
     * Lists fill after their download, so this polls for the adapter and then asserts exactly n
     * rows.
     */
    private static ListView awaitRows(Activity list, int n) {
        Screens.waitUntil(() -> rows(list).getAdapter() != null);
        assertEquals(n, rows(list).getAdapter().getCount());
        return rows(list);
    }

    private static Map<?, ?> item(ListView rows, int position) {
        // Rows are maps keyed by column name, such as PUBTITLE or NTITITLE.
        return (Map<?, ?>) rows.getAdapter().getItem(position);
    }

    /**
     * Collects every TextView's text under the view, depth first, each followed by a newline;
     * leaves of other kinds add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Depth-first search for the first Button labelled 確定; returns null when none is found.
     */
    private static View sure(View view) {
        if (view instanceof Button && "確定".contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = sure(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int count(String table) {
        // COUNT(*) always yields one row, so value never returns null here.
        return Integer.parseInt(value("SELECT COUNT(*) FROM " + table));
    }

    private String value(String sql) {
        // First column of the first row as a string, or null when the query returns no row; the
        // cursor is closed on every path.
        try (Cursor c = app._databse.getWritableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String day(int add) {
        // Today shifted by add days, in yyyyMMdd form: day(-3) is three days ago, and Calendar
        // carries over month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, add);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

}
