/*
 * Exercises the data exchange screen against the StubServer: opening it, downloading orders by
 * month or keyword, uploading pending rows, purging old uploaded rows, and reporting each failure.
 * insert() writes rows straight into SQLite in the shape the entry screens use. Results are read
 * back with count() and value() or from the stub's JSON state. signIn sets the app field that
 * every database helper reads, so it must run first.
 */
package com.taltavia.mosvnd;

import static com.taltavia.mosvnd.Screens.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.dataexchange.DataExchangeActivity;
import com.taltavia.mosvnd.dataexchange.Ws_na011data;
import com.taltavia.mosvnd.dataexchange.Ws_na012data;
import com.taltavia.mosvnd.dataexchange.Ws_na013data;
import com.taltavia.mosvnd.dataexchange.Ws_na014data;
import com.taltavia.mosvnd.dataexchange.Ws_systime;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.CntrnoRvsnoListActivity;
import com.tamsiree.rxui.view.dialog.RxDialogSureCancel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {

    /**
     * The toast that marks a finished upload; uploadAll waits for it.
     */
    private static final String DONE = "資料和照片已上傳!!";
    private StubServer server;
    private AppApplication app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The screen must open with app version 1.0 stored, Search and Upload enabled and the error
     * text hidden. Both Exit and the back key must return to MainActivity.
     */
    @Test
    public void mainOpensItAfterTheTimeSyncAndExitAndBackReturn() {
        Activity exchange = open();
        assertTrue(exchange instanceof DataExchangeActivity);
        assertEquals("1.0", value("SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='APPVER'"));
        assertTrue(exchange.findViewById(R.id.btnSearch).isEnabled() && exchange.findViewById(R.id.btnUPLOADALL).isEnabled());
        assertEquals(View.GONE, exchange.findViewById(R.id.txtERRMSG).getVisibility());
        pause();
        Screens.click(exchange, R.id.btnExit);
        assertTrue(Screens.next() instanceof MainActivity);
        Activity again = Screens.start(new Intent(app, DataExchangeActivity.class));
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Screens.next() instanceof MainActivity);
    }

    /**
     * Search with neither a month nor a keyword only warns. With this month, the four order tables
     * fill with the stub's counts, and the list shows one contract whose repair-order count is the
     * string "2".
     */
    @Test
    public void searchWantsMonthOrKeywordThenStoresTheOrdersAndListsTheContracts() {
        Activity exchange = open();
        pause();
        Screens.click(exchange, R.id.btnSearch);
        assertEquals("開單月份及單號請擇一輸入，以減少同步時間!!", ShadowToast.getTextOfLatestToast());
        Activity list = search(exchange, thisMonth(), "");
        assertEquals(2, count("TXD000NA011"));
        assertEquals(2, count("TXD000NA012"));
        assertEquals(2, count("TXD000NA013"));
        assertEquals(5, count("TXD000NA014"));
        ListView contracts = list.findViewById(R.id.listView);
        assertEquals(1, contracts.getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) contracts.getAdapter().getItem(0);
        assertEquals("K1001", row.get("CNTRNO"));
        assertEquals("2", row.get("RVSNOCNT"));
    }

    @Test
    public void calendarWritesThePickedMonth() {
        Activity exchange = open();
        pause();
        Screens.click(exchange, R.id.btnCALENDAR);
        DatePickerDialog picker = (DatePickerDialog) ((AppCompatActivity) exchange).getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        ((DatePickerDialog.OnDateSetListener) exchange).onDateSet(picker, 2024, 8, 15);
        assertEquals("202409", ((EditText) exchange.findViewById(R.id.editCREDATYM)).getText().toString());
    }

    /**
     * Q1 belongs to E001, while Q2 belongs to E002 through its own TXEMP. The photo is stored
     * encrypted where its TXD000NAA13 row points. After the upload, every E001 row must carry Y
     * and today's date, Q2 stays N, and the stub must hold only Q1, both coefficients and the
     * check row.
     */
    @Test
    public void uploadAllSendsEveryPendingRowOfTheUserAndMarksThemY() throws Exception {
        Activity exchange = search(open(), thisMonth(), "");
        String[] order = {"CNTRCO", "TC01", "CNTRNO", "K1001", "CNTRNONM", "泵浦維修合約", "CO", "TC01", "PMFCT", "P01", "RVSNO", "R0001", "EQNO", "EQ1001", "EQNM", "冷卻水泵", "MTNO", "MT1001", "MTNM", "軸封", "UN", "組"};
        insert("TXD000NAA11", order, "ID", "Q1", "RWKDAT", Utils.getDate(), "QTY", "2", "COMT", "");
        insert("TXD000NAA11", order, "ID", "Q2", "QTY", "1", "TXEMP", "E002");
        insert("TXD000NAA12", order, "ID", "Q1", "RVCOEFID", "01", "RVCOMT", "一般時段", "RVCOEF", "1");
        insert("TXD000NAA12", order, "ID", "Q1", "RVCOEFID", "02", "RVCOMT", "夜間施工", "RVCOEF", "1.3");
        File dir = new File(app._PHOTO_PATH + "/NAA1/TC01_P01_R0001");
        dir.mkdirs();
        byte[] photo = "not really a jpeg, 29 bytes.".getBytes("UTF-8");
        Files.write(new File(dir, "P1.jpg").toPath(), DES3Utils.encryptMode(photo));
        insert("TXD000NAA13", order, "ID", "P1", "KDCLASS", "A", "KDCLASSNM", "施工前", "ACGPEENM", "P1.jpg", "ACGPEEPATH", dir.getPath(), "ENCRYPTMK", "1", "TAPDAT", Utils.getDate());
        insert("TXD000NAA14", new String[]{"CO", "TC01", "PMFCT", "P01", "RVSNO", "R0001", "EQNO", "EQ1001"}, "ID", "C1", "RDFRMNO", "F01", "SORT", "1", "IT", "1", "ATR", "1", "CHKRD", "G");

        uploadAll(exchange);

        for (String table : new String[]{"NAA11", "NAA12", "NAA13", "NAA14"}) {
            assertEquals(table, 0, count("TXD000" + table + " WHERE TXEMP='E001' AND NOT (ULMK='Y' AND ULDAT='" + Utils.getDate() + "')"));
        }
        assertEquals("N", value("SELECT ULMK FROM TXD000NAA11 WHERE ID='Q2'"));
        JSONObject state = new JSONObject(server.state());
        assertEquals(1, state.getJSONArray("NAA11").length());
        assertEquals("Q1", state.getJSONArray("NAA11").getJSONObject(0).getString("ID"));
        JSONArray coefficients = state.getJSONArray("NAA12");
        assertEquals(2, coefficients.length());
        assertFalse(coefficients.getJSONObject(0).getString("RVCOEFID").equals(coefficients.getJSONObject(1).getString("RVCOEFID")));
        // The expected count is the length of the unencrypted bytes, not of the file on disk.
        assertEquals(String.valueOf(photo.length), state.getJSONArray("NAA13").getJSONObject(0).getString("PHOTOBYTES"));
        assertEquals("G", state.getJSONArray("NAA14").getJSONObject(0).getString("CHKRD"));
    }

    /**
     * Indices set before the search must survive it. The list comes back with item 1 selected, and
     * tapping it opens contract K1002.
     */
    @Test
    public void aContractOpensItsOrdersAndTheListKeepsItsPlace() {
        Activity exchange = open();
        app._current_CNTRNO_Index = 1;
        app._current_RVSNO_Index = 0;
        Activity list = search(exchange, "", "EQ100");
        Screens.idle(1000);
        ListView contracts = list.findViewById(R.id.listView);
        assertEquals(1, contracts.getSelectedItemPosition());
        assertEquals(1, app._current_CNTRNO_Index);
        assertEquals(0, app._current_RVSNO_Index);
        contracts.performItemClick(null, 1, 1);
        assertTrue(Screens.next() instanceof CntrnoRvsnoListActivity);
        assertEquals("K1002", app._current_CNTRNO);
    }

    /**
     * Setting _APPVER to 2.0 before the screen opens must disable Search and Upload and show the
     * error text.
     */
    @Test
    public void anotherVersionLocksSearchAndUpload() {
        signIn();
        app._APPVER = "2.0";
        Activity exchange = Screens.start(new Intent(app, DataExchangeActivity.class));
        assertFalse(exchange.findViewById(R.id.btnSearch).isEnabled());
        assertFalse(exchange.findViewById(R.id.btnUPLOADALL).isEnabled());
        assertEquals(View.VISIBLE, exchange.findViewById(R.id.txtERRMSG).getVisibility());
    }

    /**
     * With ten days kept, uploaded rows dated eleven days back are deleted. Rows on the cutoff day
     * and rows not yet uploaded remain, so two of three TXD000MAA21 rows survive. A deleted photo
     * row takes its file and its prefixed thumbnail with it.
     */
    @Test
    public void purgeDeletesOnlyRowsUploadedBeforeTheCutOffAndTheirPhotos() throws Exception {
        signIn();
        app._DELDATADAYS = "10";
        String cutoff = day(-10), before = day(-11);
        SQLiteDatabase db = db();
        db.execSQL("INSERT INTO TXD000MAA21 (ULDAT, ULMK) VALUES (?, 'Y'), (?, 'Y'), (?, 'N')", new Object[]{before, cutoff, before});
        File old = photo("MAA5/TC01_R0001/old.jpg"), thumb = photo("MAA5/TC01_R0001/" + app._IMAGES_THUMBNAIL_NAME + "_old.jpg"), kept = photo("MAA7/TC01_E001/kept.jpg");
        db.execSQL("INSERT INTO TXD000MAA52 (CO, RVSNO, ACGPEENM, ULDAT, ULMK) VALUES ('TC01', 'R0001', 'old.jpg', ?, 'Y')", new Object[]{before});
        db.execSQL("INSERT INTO TXD000MAA72 (CO, FTFEMPID, ACGPEENM, ULDAT, ULMK) VALUES ('TC01', 'E001', 'kept.jpg', ?, 'Y')", new Object[]{cutoff});

        Screens.start(new Intent(app, DataExchangeActivity.class));
        Screens.waitUntil(() -> count("TXD000MAA52") == 0);

        assertEquals(2, count("TXD000MAA21"));
        assertEquals(0, count("TXD000MAA21 WHERE ULDAT='" + before + "' AND ULMK='Y'"));
        assertFalse(old.exists() || thumb.exists());
        assertEquals(1, count("TXD000MAA72"));
        assertTrue(kept.exists());
    }

    /**
     * Only TXD000NAA12 and TXD000NAA14 have pending rows, so the upload must step over the empty
     * tables. The coefficient row with RVCOEFID * is expected to be refused and marked A with
     * today's date, and the check row to be marked Y.
     */
    @Test
    public void theUploadMovesPastEmptyTablesAndMarksARefusedRowA() throws Exception {
        signIn();
        Activity exchange = Screens.start(new Intent(app, DataExchangeActivity.class));
        insert("TXD000NAA12", new String[]{"CO", "TC01", "PMFCT", "P01", "RVSNO", "R0004", "EQNO", "EQ2001"}, "ID", "X1", "RVCOEFID", "*");
        insert("TXD000NAA14", new String[]{"CO", "TC01", "PMFCT", "P01", "RVSNO", "R0002", "EQNO", "EQ1002"}, "ID", "C2", "RDFRMNO", "F02", "SORT", "2", "IT", "1", "ATR", "4", "CHKRD", "ok");

        uploadAll(exchange);

        assertEquals("A" + Utils.getDate(), value("SELECT ULMK || ULDAT FROM TXD000NAA12 WHERE ID='X1'"));
        assertEquals("Y", value("SELECT ULMK FROM TXD000NAA14 WHERE ID='C2'"));
        JSONObject state = new JSONObject(server.state());
        assertEquals(0, state.getJSONArray("NAA12").length());
        assertEquals(1, state.getJSONArray("NAA14").length());
    }

    /**
     * A keyword ending in a double quote must not break the download: the screen stays and no
     * order matches.
     */
    @Test
    public void aKeywordWithAQuoteGoesOutAsJsonThroughTheWholeSync() {
        Activity list = search(open(), thisMonth(), "K1001\"");
        assertTrue(list instanceof DataExchangeActivity);
        assertEquals(0, count("TXD000NA011"));
    }

    /**
     * Runs each of the five download steps against a path whose reply is not JSON and then against
     * a closed port. Each step must show the matching message prefix and close its progress
     * dialog. A step starts as soon as it is constructed.
     */
    @Test
    public void eachSyncStepReportsAPageThatIsNoJsonAndALostConnection() {
        Activity exchange = open();
        Runnable[] steps = {
                () -> new Ws_systime(exchange, exchange, DataExchangeActivity.class),
                () -> new Ws_na011data(exchange, exchange, MainActivity.class, thisMonth(), ""),
                () -> new Ws_na012data(exchange, exchange, MainActivity.class, thisMonth(), ""),
                () -> new Ws_na013data(exchange, exchange, MainActivity.class, thisMonth(), ""),
                () -> new Ws_na014data(exchange, exchange, MainActivity.class, thisMonth(), "")};
        String ip = app._HTTP_IP;
        for (String[] to : new String[][]{{ip, "/old", "資料下載失敗: "}, {"127.0.0.1:1", "", "連線失敗: "}}) {
            app._HTTP_IP = to[0];
            app._DEF_CONTEXT_PATH = to[1];
            for (Runnable step : steps) {
                // Clears older toasts so a message from the previous step cannot satisfy this
                // wait.
                ShadowToast.reset();
                step.run();
                Screens.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(to[2]) && !ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    /**
     * Dropping TXD000MAA21 makes its purge fail, and the remaining tables must still be purged.
     * Under ar-EG, a default-locale formatter writes Arabic-Indic digits, yet the cutoff must
     * still match dates stored in ASCII, leaving only the cutoff-day rows.
     */
    @Test
    public void purgeGoesOnPastAFailedTableAndCutsOffInAsciiDigits() {
        signIn();
        app._DELDATADAYS = "10";
        // These are taken before the locale changes, so they hold ASCII digits.
        String cutoff = day(-10), before = day(-11);
        SQLiteDatabase db = db();
        db.execSQL("DROP TABLE TXD000MAA21");
        for (String table : new String[]{"TXD000MAA42", "TXD000MAA43", "TXD000MAA52"}) {
            db.execSQL("INSERT INTO " + table + " (ULDAT, ULMK) VALUES (?, 'Y'), (?, 'Y')", new Object[]{before, cutoff});
        }
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            Screens.start(new Intent(app, DataExchangeActivity.class));
            Screens.waitUntil(() -> count("TXD000MAA52 WHERE ULDAT='" + before + "'") == 0);
        } finally {
            Locale.setDefault(locale);
        }
        for (String table : new String[]{"TXD000MAA42", "TXD000MAA43", "TXD000MAA52"}) {
            assertEquals(table, cutoff, value("SELECT group_concat(ULDAT) FROM " + table));
        }
    }

    /**
     * Each table gets one pending row on its own. It is uploaded first with an expired token and
     * then with the server stopped. Either way the toast must start with the expected text and the
     * row must stay N. The row is then deleted so the next table's row is the only one pending.
     */
    @Test
    public void aRefusedOrLostUploadEndsWithAMessageAndKeepsTheRowPending() {
        signIn();
        Activity exchange = Screens.start(new Intent(app, DataExchangeActivity.class));
        app._LOGIN_TOKEN = "expired";
        for (String failure : new String[]{"上傳失敗: 登入憑證無效，請重新登入", "上傳失敗: "}) {
            for (String table : new String[]{"TXD000NAA11", "TXD000NAA12", "TXD000NAA13", "TXD000NAA14"}) {
                insert(table, new String[]{"CO", "TC01", "PMFCT", "P01", "RVSNO", "R0001", "EQNO", "EQ1001"}, "ID", "F1");
                // Counted before the tap, so the wait needs a new toast rather than the previous
                // table's.
                int shown = ShadowToast.shownToastCount();
                pause();
                Screens.click(exchange, R.id.btnUPLOADALL);
                ((RxDialogSureCancel) ShadowDialog.getLatestDialog()).getSureView().performClick();
                Screens.waitUntil(() -> ShadowToast.shownToastCount() > shown && !ShadowDialog.getLatestDialog().isShowing());
                assertTrue(table + ": " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(failure));
                assertEquals("N", value("SELECT ULMK FROM " + table));
                db().execSQL("DELETE FROM " + table);
            }
            server.stop();
        }
    }

    private Activity signIn() {
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        app = (AppApplication) main.getApplication();
        return main;
    }

    /** Signs in as V001/E001 and taps Data exchange on the main screen. */
    private Activity open() {
        Activity main = signIn();
        pause();
        Screens.click(main, R.id.imgBtn02);
        return Screens.awaitNext();
    }

    /** Types the month and keyword, taps Search and returns the screen the download ends on. */
    private Activity search(Activity exchange, String month, String keyword) {
        Screens.type(exchange, R.id.editCREDATYM, month);
        Screens.type(exchange, R.id.editSearchKey, keyword);
        pause();
        Screens.click(exchange, R.id.btnSearch);
        return Screens.awaitNext();
    }

    /**
     * Confirms through the sure button and waits for DONE, so this helper suits only uploads
     * expected to succeed.
     */
    private void uploadAll(Activity exchange) {
        pause();
        Screens.click(exchange, R.id.btnUPLOADALL);
        ((RxDialogSureCancel) ShadowDialog.getLatestDialog()).getSureView().performClick();
        Screens.waitUntil(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A pending row of the signed-in user, as the entry screens write it: the order's columns, then the row's own. */
    private void insert(String table, String[] order, String... own) {
        // Later parts override earlier ones in the map, so Q2's TXEMP E002 replaces the default
        // E001. ULMK N with an empty ULDAT marks a row pending.
        Map<String, String> row = new HashMap<>();
        String[][] parts = {{"VNDNO", "V001", "ULMK", "N", "ULDAT", "", "TXEMP", "E001", "TXDAT", Utils.getDate2() + " " + Utils.getTime2()}, order, own};
        for (String[] part : parts) {
            for (int i = 0; i < part.length; i += 2) {
                row.put(part[i], part[i + 1]);
            }
        }
        StringBuilder marks = new StringBuilder();
        // One placeholder per column. keySet and values of the same unchanged HashMap iterate in
        // the same order, so each value lines up with its column.
        for (int i = 0; i < row.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        db().execSQL("INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES (" + marks + ")", row.values().toArray());
    }

    /**
     * Writes a three-byte file under the photo path, creating its folders, for the purge to find.
     */
    private File photo(String path) throws Exception {
        File file = new File(app._PHOTO_PATH + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private SQLiteDatabase db() {
        return app._databse.getWritableDatabase();
    }

    /**
     * Takes a table name with an optional WHERE clause and places the text into the SQL as it is.
     */
    private int count(String tableAndWhere) {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + tableAndWhere, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Returns the first column of the first row, or null when the query returns nothing.
     */
    private String value(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String thisMonth() {
        return new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());
    }

    /**
     * Today shifted by add days as yyyyMMdd, so day(-10) is the cutoff for ten kept days and
     * day(-11) is one day older.
     */
    private static String day(int add) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, add);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

}
