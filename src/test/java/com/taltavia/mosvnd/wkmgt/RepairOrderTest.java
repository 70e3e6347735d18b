/*
 * Tests the contract list, the orders of a contract, the repair items of an order and the item
 * entry screen. Each is reached by signing in and downloading orders from a server shared by the
 * class. The static helpers, which CheckRecordTest also imports, wrap Robolectric: they open
 * screens from MainActivity, build rows through each list's own adapter, tap rows, read texts, run
 * the main looper, collect started activities, and read or write the app's database. Tests set up
 * state through the screens or by inserting rows directly, then start a new instance of a screen
 * to see the change. Guarded clicks are preceded by pause() so the app does not reject them as
 * double clicks.
 */
package com.taltavia.mosvnd.wkmgt;

import static com.taltavia.mosvnd.Screens.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavia.mosvnd.MainActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.Screens;
import com.taltavia.mosvnd.Session;
import com.taltavia.mosvnd.StubServer;
import com.taltavia.mosvnd.camera.ImageGalleryActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DES3Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Contracts, repair orders, repair items and the item entry, on the orders the stub server hands out. */
@RunWith(RobolectricTestRunner.class)
public class RepairOrderTest {
    /**
     * One server process serves every test of the class, so a test can meet uploads left by an
     * earlier one.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The device plays the app's sounds. */
    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    // ---- shared setup, also used by CheckRecordTest ----

    static AppApplication app() {
        // The application object holds the session state the screens read, such as _current_RVSNO,
        // _ENTRY_FLAG and _CNTRNOSHOWRVSNO. Tests read and set those fields directly.
        return (AppApplication) RuntimeEnvironment.getApplication();
    }


    /** Signs in as V001/E001, downloads orders R0001-R0003 (keyword R000) in DataExchangeActivity, back to MainActivity. */
    static Activity downloaded(StubServer server) {
        // Robolectric gives each test a fresh application, so every test calls this again instead
        // of sharing a signed-in state.
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        pause();
        Screens.click(main, R.id.imgBtn02);
        // awaitNext is used here instead of next because the exchange screen and the search wait
        // on the server before the next screen appears.
        Activity exchange = Screens.awaitNext();
        Screens.type(exchange, R.id.editSearchKey, "R000");
        pause();
        Screens.click(exchange, R.id.btnSearch);
        exchange = Screens.awaitNext();
        pause();
        Screens.click(exchange, R.id.btnExit);
        return Screens.next();
    }

    /** After a download, the contract list with each contract's orders shown. */
    private Activity contractsShowingOrders() {
        Activity main = downloaded(server);
        // Setting the flag before the contract list is opened switches that list to one row per
        // order, as the count of three in the next test shows.
        app()._CNTRNOSHOWRVSNO = "Y";
        pause();
        Screens.click(main, R.id.imgBtn01);
        return Screens.next();
    }

    /** From MainActivity: imgBtn01, then the contract row, then (if given) the order row. */
    static Activity open(Activity main, int contractRow, int orderRow) {
        pause();
        Screens.click(main, R.id.imgBtn01);
        Activity screen = Screens.next();
        tap(screen, contractRow);
        screen = Screens.next();
        // A negative orderRow stops at the order list, as ordersOfContractSearchSortAndOpen does
        // by passing -1.
        if (orderRow >= 0) {
            tap(screen, orderRow);
            screen = Screens.next();
        }
        return screen;
    }

    static void idle() {
        // Runs every task posted to the main looper, so work posted by clicks, dialogs and toasts
        // has happened before anything is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static int count(Activity screen) {
        return ((ListView) screen.findViewById(R.id.listView)).getCount();
    }

    /** The row view the list's own adapter makes for that position. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row each time. Its texts therefore
        // reflect the adapter's current data even if the list has never been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static View row(Activity screen, int position) {
        return row((ListView) screen.findViewById(R.id.listView), position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(AlertDialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Text of a view in that row of the screen's listView. */
    static String cell(Activity screen, int position, int id) {
        return text(row(screen, position), id);
    }

    static void tap(Activity screen, int position) {
        tap((ListView) screen.findViewById(R.id.listView), position);
    }

    static void tap(ListView list, int position) {
        // performItemClick passes the position as both position and row id and calls the list's
        // OnItemClickListener. idle then runs whatever the click posted.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** The classes of the screens the app started since the last call. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so one call collects only the
        // screens started since the previous call. Intents without a component are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                names.add(intent.getComponent().getClassName());
            }
        }
        return names;
    }

    static void assertStarted(Class<?> screen) {
        List<String> names = started();
        // Only the most recently started screen is compared; if nothing was started, names.get
        // throws IndexOutOfBoundsException.
        assertEquals(screen.getName(), names.get(names.size() - 1));
    }

    /** btnExit, then the back key, each leading to that screen. */
    static void exitAndBack(Activity screen, Class<?> to) {
        // The same screen object gets both the exit click and the back key, so each path must
        // start the target screen on its own. The pause keeps the second action from counting as a
        // fast repeat.
        pause();
        Screens.click(screen, R.id.btnExit);
        assertStarted(to);
        pause();
        back(screen);
        assertStarted(to);
    }

    static void back(Activity screen) {
        // Calls onKeyDown on the activity directly, so only the activity's own back handling runs,
        // followed by whatever it posted.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void sql(String sql, Object... args) {
        // Writes go through the application's database helper, into the same database the screens
        // read.
        app()._databse.getWritableDatabase().execSQL(sql, args);
    }

    static String one(String sql, String... args) {
        try (Cursor c = app()._databse.getWritableDatabase().rawQuery(sql, args)) {
            // Returns the first column of the first row as text, or null when the query yields no
            // rows. The try-with-resources closes the cursor either way.
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    static String toast() {
        idle();
        // Idles first so that a toast posted by the last action is already shown. If the action
        // posted none, the text of an earlier toast comes back.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog. After an OK that opens the next item's dialog,
        // this is the new dialog, not the one just closed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** A TXD000NAA14 row, not uploaded, for each of the three check items of R0001's form F01. */
    static void recordFormF01() {
        for (String it : new String[]{"1", "2", "3"}) {
            // IDs C1 to C3, with SORT and IT both equal to the item number, CHKRD 'Y' and ULMK
            // 'N'. The tests expect this to make F01 count as done but not uploaded.
            sql("INSERT INTO TXD000NAA14 (ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, CHKRD, ULMK) VALUES (?, 'TC01', 'P01', 'R0001', 'EQ1001', 'F01', ?, ?, 'Y', 'N')", "C" + it, it, it);
        }
    }

    static int colour(View view) {
        // The cast requires a ColorDrawable background; any other background makes it throw
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    // ---- tests ----

    @Test
    public void contractsListWithOrderCountsAndSearch() {
        Activity main = downloaded(server);
        pause();
        Screens.click(main, R.id.imgBtn01);
        Activity contracts = Screens.next();
        // Three downloaded orders form two contracts: K1001 holds two orders and K1002 one.
        assertEquals(2, count(contracts));
        assertEquals("K1001", cell(contracts, 0, R.id.txtCNTRNO));
        assertEquals("2", cell(contracts, 0, R.id.txtRVSNOCNT));
        assertEquals("1", cell(contracts, 1, R.id.txtRVSNOCNT));
        // The search box filters as text is typed, and either an equipment number or an order
        // number finds its contract.
        Screens.type(contracts, R.id.editSearchKey, "EQ1003");
        assertEquals(1, count(contracts));
        assertEquals("K1002", cell(contracts, 0, R.id.txtCNTRNO));
        Screens.type(contracts, R.id.editSearchKey, "R0002");
        assertEquals("K1001", cell(contracts, 0, R.id.txtCNTRNO));
        tap(contracts, 0);
        Activity orders = Screens.next();
        assertTrue(orders instanceof CntrnoRvsnoListActivity);
        // The order screen shows the number of the contract that was tapped.
        assertEquals("K1001", text(orders, R.id.txtCNTRNO));
        exitAndBack(contracts, MainActivity.class);
    }

    @Test
    public void contractsShowingOrdersListOrderNumbers() {
        Activity contracts = contractsShowingOrders();
        // With orders shown, each of the three orders has its own row, and the count column holds
        // the order number instead.
        assertEquals(3, count(contracts));
        assertEquals("R0001", cell(contracts, 0, R.id.txtRVSNOCNT));
        Screens.type(contracts, R.id.editSearchKey, "R0003");
        assertEquals("R0003", cell(contracts, 0, R.id.txtRVSNOCNT));
        tap(contracts, 0);
        // Tapping an order row makes that order the current one.
        assertEquals("R0003", app()._current_RVSNO);
    }

    /** With orders shown, the order list and the photo order list open on the order chosen last. */
    @Test
    public void listsOpenOnTheChosenOrder() {
        // Row 1 is R0002. The order list opens with its quick filter prefilled with that number,
        // so only that order shows. RvsnoListActivity, started directly, does the same from the
        // current order.
        tap(contractsShowingOrders(), 1);
        Activity orders = Screens.next();
        assertEquals("R0002", text(orders, R.id.editFASTKEY));
        assertEquals(1, count(orders));
        assertEquals("R0002", cell(orders, 0, R.id.txtRVSNO));
        Activity photoOrders = Screens.start(new Intent(app(), RvsnoListActivity.class));
        assertEquals("R0002", text(photoOrders, R.id.editFASTKEY));
        assertEquals(1, count(photoOrders));
    }

    @Test
    public void lastOrderIsOfferedAgain() {
        Activity items = open(downloaded(server), 0, 0);
        // Opening order R0001's items stores it as user E001's last order: CO TC01, PMFCT P01 and
        // RVSNO R0001 joined give TC01P01R0001.
        assertEquals("TC01P01R0001", one("SELECT SETID FROM TXD000SEPA1 WHERE MODID='LASTRVSNO' AND CTLMK='E001'"));
        back(items);
        Activity orders = Screens.next();
        back(orders);
        Activity contracts = Screens.next();
        // Backing out to the contract list offers that order in a dialog. The neutral button only
        // dismisses it and starts no screen.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("R0001"));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog().isShowing());
        assertTrue(started().isEmpty());
        // With the current order cleared, the next visit to the contract list offers the stored
        // order again. The negative button then reopens its repair items and restores R0001 as the
        // current order.
        app()._current_RVSNO = "";
        pause();
        Screens.click(contracts, R.id.btnExit);
        Activity main = Screens.next();
        pause();
        Screens.click(main, R.id.imgBtn01);
        Screens.next();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Activity resumed = Screens.next();
        assertTrue(resumed instanceof NAA1ListActivity);
        assertEquals("R0001", app()._current_RVSNO);
        assertEquals("EQ1001", text(resumed, R.id.txtEQNO));
    }

    @Test
    public void ordersOfContractSearchSortAndOpen() {
        Activity orders = open(downloaded(server), 0, -1);
        assertEquals(2, count(orders));
        // Before any records exist, row 0 shows the order, the equipment number with its name, and
        // the not-started status.
        assertEquals("R0001", cell(orders, 0, R.id.txtRVSNO));
        assertEquals("EQ1001 冷卻水泵", cell(orders, 0, R.id.txtEQNO_EQNM));
        assertEquals("未施工", cell(orders, 0, R.id.txtSTATUS));
        Screens.type(orders, R.id.editFASTKEY, "EQ1002");
        assertEquals(1, count(orders));
        Screens.type(orders, R.id.editFASTKEY, "");
        pause();
        // Sort kind 3 with sequence 2 puts R0002 first. Status filter 3 then shows no row, since
        // no order counts as finished yet.
        Screens.click(orders, R.id.radioSORTKD_3);
        pause();
        Screens.click(orders, R.id.radioSORTSEQ_2);
        assertEquals("R0002", cell(orders, 0, R.id.txtRVSNO));
        pause();
        Screens.click(orders, R.id.radioSTATUS_3);
        assertEquals(0, count(orders));
        pause();
        Screens.click(orders, R.id.radioSTATUS_ALL);
        tap(orders, 0);
        Activity items = Screens.next();
        assertTrue(items instanceof NAA1ListActivity);
        assertEquals("EQ1002", text(items, R.id.txtEQNO));
        // From the order list, both exit paths must return to the contract list.
        exitAndBack(orders, CntrnoGroupListActivity.class);
    }

    @Test
    public void orderStatusAndColourFollowItsRecords() {
        Activity main = downloaded(server);
        // Coefficient rows in TXD000NAA12: two for items of R0001 and one for R0002.
        String row = "INSERT INTO TXD000NAA12 (ID, CO, PMFCT, RVSNO, EQNO, MTNO, RVCOEFID, RVCOEF, VNDNO, ULMK) VALUES (?, 'TC01', 'P01', ?, ?, ?, '01', '1', 'V001', 'N')";
        sql(row, "A1", "R0001", "EQ1001", "MT1001");
        sql(row, "A2", "R0001", "EQ1001", "MT1002");
        sql(row, "A3", "R0002", "EQ1002", "MT1001");
        Activity orders = open(main, 0, -1);
        // After these inserts, row 1 shows the in-progress status on a yellow1 background.
        assertEquals("", cell(orders, 0, R.id.txtSTATUS));
        assertEquals("施工中", cell(orders, 1, R.id.txtSTATUS));
        assertEquals(orders.getColor(R.color.yellow1), colour(row(orders, 1).findViewById(R.id.laySTATUS)));
        // A TXD000NAA13 row of class A for R0001 makes filter 3 show one order, finished and on
        // green. Filter 2 keeps one in-progress order, and filter 1 shows none.
        sql("INSERT INTO TXD000NAA13 (ID, CO, PMFCT, RVSNO, EQNO, KDCLASS) VALUES ('P1', 'TC01', 'P01', 'R0001', 'EQ1001', 'A')");
        pause();
        Screens.click(orders, R.id.radioSTATUS_3);
        assertEquals(1, count(orders));
        View done = row(orders, 0);
        assertEquals("已完工", text(done, R.id.txtSTATUS));
        assertEquals(orders.getColor(R.color.green), colour(done.findViewById(R.id.laySTATUS)));
        pause();
        Screens.click(orders, R.id.radioSTATUS_2);
        assertEquals(1, count(orders));
        assertEquals("施工中", cell(orders, 0, R.id.txtSTATUS));
        pause();
        Screens.click(orders, R.id.radioSTATUS_1);
        assertEquals(0, count(orders));
    }

    @Test
    public void repairItemsOfOrder() {
        // Order R0001 has two repair items. MT1001 has no quantity yet, shown as "-", and its
        // status text is on a red background.
        Activity items = open(downloaded(server), 0, 0);
        assertEquals(2, count(items));
        View first = row(items, 0);
        assertEquals("MT1001", text(first, R.id.txtMTNO));
        assertEquals("-", text(first, R.id.txtQTY));
        assertEquals("未施工", text(first, R.id.txtSTATUS));
        assertEquals(items.getColor(R.color.red), colour(first.findViewById(R.id.txtSTATUS)));
        // The quick filter also matches item text, and this part name finds MT1002.
        Screens.type(items, R.id.editFASTKEY, "軸承");
        assertEquals("MT1002", cell(items, 0, R.id.txtMTNO));
        Screens.type(items, R.id.editFASTKEY, "");
        pause();
        Screens.click(items, R.id.radioSTATUS_3);
        assertEquals(0, count(items));
        // Without check records the button keeps its base caption in colorAccent.
        Button chkrd = items.findViewById(R.id.btnCHKRD);
        assertEquals("檢查記錄表", chkrd.getText().toString());
        assertEquals(items.getColor(R.color.colorAccent), chkrd.getCurrentTextColor());
        pause();
        Screens.click(items, R.id.radioSTATUS_ALL);
        // Tapping an item starts the entry in add mode. The album and check-record buttons start
        // the gallery and the form list.
        tap(items, 0);
        assertStarted(NAA1_EntryActivity.class);
        assertEquals(app()._ENTRY_FLAG_ADD, app()._ENTRY_FLAG);
        pause();
        Screens.click(items, R.id.btnALBUM);
        assertStarted(ImageGalleryActivity.class);
        pause();
        Screens.click(items, R.id.btnCHKRD);
        assertStarted(NAA14GroupListActivity.class);
        exitAndBack(items, CntrnoRvsnoListActivity.class);
    }

    @Test
    public void checkRecordButtonFollowsTheRecords() {
        Activity main = downloaded(server);
        recordFormF01();
        // With a record for each of F01's three items, the button caption changes and the text
        // turns black. Once every row is uploaded, a newly started screen shows the upload
        // caption.
        Button chkrd = open(main, 0, 0).findViewById(R.id.btnCHKRD);
        assertEquals("檢查記錄完成", chkrd.getText().toString());
        assertEquals(chkrd.getContext().getColor(R.color.black), chkrd.getCurrentTextColor());
        sql("UPDATE TXD000NAA14 SET ULMK='Y'");
        chkrd = Screens.start(new Intent(app(), NAA1ListActivity.class)).findViewById(R.id.btnCHKRD);
        assertEquals("檢查記錄上傳", chkrd.getText().toString());
    }

    /** The entry's check record button: unfinished, finished once the item's check is recorded, hidden without checks. */
    @Test
    public void entryCheckRecordButtonFollowsTheItemsChecks() {
        // Item MT1001 of R0001 is downloaded with one inspection item, and the inserted row adds a
        // second, 溫度. A check on only the first keeps the button unfinished, and a check on both
        // makes it finished. R0002, with no checks, hides the button.
        tap(open(downloaded(server), 0, 0), 0);
        Button chkrd = Screens.next().findViewById(R.id.btnCHKRD);
        assertEquals("檢查記錄表(未完成)", chkrd.getText().toString());
        sql("INSERT INTO TXD000NA014 (ID, CO, PMFCT, RVSNO, EQNO, MNTIT, MTNO) VALUES ('T2', 'TC01', 'P01', 'R0001', 'EQ1001', '溫度', 'MT1001')");
        String check = "INSERT INTO TXD000NAA14 (ID, CO, PMFCT, RVSNO, EQNO, MNTIT, MTNO, CHKRD) VALUES (?, 'TC01', 'P01', 'R0001', 'EQ1001', ?, 'MT1001', 'Y')";
        sql(check, "C1", "洩漏檢查");
        chkrd = Screens.start(new Intent(app(), NAA1_EntryActivity.class)).findViewById(R.id.btnCHKRD);
        assertEquals("檢查記錄表(未完成)", chkrd.getText().toString());
        sql(check, "C2", "溫度");
        chkrd = Screens.start(new Intent(app(), NAA1_EntryActivity.class)).findViewById(R.id.btnCHKRD);
        assertEquals("檢查記錄表(已完成)", chkrd.getText().toString());
        assertEquals(View.VISIBLE, chkrd.getVisibility());
        app()._current_RVSNO = "R0002";
        app()._current_RVSNO_EQNO = "EQ1002";
        chkrd = Screens.start(new Intent(app(), NAA1_EntryActivity.class)).findViewById(R.id.btnCHKRD);
        assertEquals(View.GONE, chkrd.getVisibility());
    }

    /** Item MT1001 of R0002, whose coefficient is typed: saved, reopened, retyped, saved again. */
    @Test
    public void typedCoefficientIsSavedOnEdit() {
        // Order row 1 of contract K1001 is R0002, and row 0 of its items is MT1001.
        tap(open(downloaded(server), 0, 1), 0);
        Activity entry = Screens.next();
        Screens.type(entry, R.id.editQTY, "3");
        Screens.type(entry, R.id.editRVCOEF, "1.5");
        pause();
        Screens.click(entry, R.id.btnSAVE);
        // RVCOEFID '*' marks a typed coefficient, so the stored pair reads "*1.5". After the
        // second save, group_concat over every row gives only "*2", so the row was replaced rather
        // than added.
        assertEquals("*1.5", one("SELECT RVCOEFID || RVCOEF FROM TXD000NAA12"));
        tap(Screens.start(new Intent(app(), NAA1ListActivity.class)), 0);
        entry = Screens.next();
        assertEquals("1.5", text(entry, R.id.editRVCOEF));
        Screens.type(entry, R.id.editRVCOEF, "2");
        pause();
        Screens.click(entry, R.id.btnSAVE);
        assertEquals("*2", one("SELECT group_concat(RVCOEFID || RVCOEF) FROM TXD000NAA12"));
    }

    /** Item MT1001 of R0001: ADD with two coefficients summed, then EDIT with one of them and another quantity. */
    @Test
    public void itemAddThenEditWithCoefficientSum() {
        Activity items = open(downloaded(server), 0, 0);
        tap(items, 0);
        Activity entry = Screens.next();
        pause();
        Screens.click(entry, R.id.btnSAVE);
        assertEquals("[施作數量]不可空白!!\n", toast());
        // Saving without a quantity raises a toast whose message ends in a newline.
        pickCoefficients(entry, 0, 1);
        // Picking rows 0 and 1 sums their coefficients, 1 + 1.3 = 2.3. The list field names each
        // one as name/value, joined by "; ".
        assertEquals("2.3", text(entry, R.id.editRVCOEF));
        assertEquals("一般時段/1; 夜間施工/1.3", text(entry, R.id.editRVCOEFLIST));
        Screens.type(entry, R.id.editQTY, "3");
        pause();
        Screens.click(entry, R.id.btnSAVE);
        // The add writes one NAA11 row with quantity 3 for unit 組, and one NAA12 row for each
        // chosen coefficient, with IDs 01 and 02.
        assertEquals("3", one("SELECT QTY FROM TXD000NAA11 WHERE RVSNO='R0001' AND MTNO='MT1001' AND UN='組'"));
        assertEquals("01,02", one("SELECT group_concat(RVCOEFID) FROM (SELECT RVCOEFID FROM TXD000NAA12 WHERE MTNO='MT1001' ORDER BY RVCOEFID)"));

        items = Screens.start(new Intent(app(), NAA1ListActivity.class));
        View first = row(items, 0);
        assertEquals("2.3", text(first, R.id.txtRVCOEF));
        assertEquals("已完成", text(first, R.id.txtSTATUS));
        // Tapping an item that already has records switches the entry to edit mode.
        tap(items, 0);
        assertEquals(app()._ENTRY_FLAG_EDIT, app()._ENTRY_FLAG);
        entry = Screens.next();
        assertEquals("3", text(entry, R.id.editQTY));
        assertEquals("2.3", text(entry, R.id.editRVCOEF));
        // Tapping row 1 again unchecks it and leaves only the first coefficient, 1, shown as
        // "1.0".
        pickCoefficients(entry, 1);
        assertEquals("1.0", text(entry, R.id.editRVCOEF));
        Screens.type(entry, R.id.editQTY, "5");
        pause();
        Screens.click(entry, R.id.btnSAVE);
        // The edit keeps the single NAA11 row with the new quantity and leaves only coefficient 01
        // in NAA12.
        assertEquals("1", one("SELECT COUNT(*) FROM TXD000NAA11"));
        assertEquals("5", one("SELECT QTY FROM TXD000NAA11"));
        assertEquals("01", one("SELECT group_concat(RVCOEFID) FROM TXD000NAA12"));
    }

    /** btnRVCOEFID, a tap on each given row (checks or unchecks it), OK. */
    private static void pickCoefficients(Activity entry, int... rows) {
        pause();
        Screens.click(entry, R.id.btnRVCOEFID);
        AlertDialog picker = dialog();
        ListView list = picker.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        for (int r : rows) {
            // Each row click toggles that coefficient. The count check above fixes the offer at
            // two coefficients.
            row(list, r).performClick();
        }
        pause();
        picker.findViewById(R.id.btnOK).performClick();
        // OK must close the picker, with the chosen coefficients already copied into the entry.
        assertFalse(picker.isShowing());
    }

    @Test
    public void itemDeleteAndLeaveWithChanges() {
        Activity items = open(downloaded(server), 0, 0);
        // MT1002 saved with quantity 2 and no coefficient picked gets one NAA12 row with RVCOEFID
        // '*'.
        tap(items, 1);
        Activity entry = Screens.next();
        Screens.type(entry, R.id.editQTY, "2");
        pause();
        Screens.click(entry, R.id.btnSAVE);
        assertEquals("1", one("SELECT COUNT(*) FROM TXD000NAA12 WHERE MTNO='MT1002' AND RVCOEFID='*'"));
        // A changed quantity makes exit ask whether to save first. The negative button leaves
        // without saving, so QTY stays 2.
        Screens.type(entry, R.id.editQTY, "4");
        pause();
        Screens.click(entry, R.id.btnExit);
        AlertDialog leave = dialog();
        assertEquals("存檔離開", leave.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(leave, DialogInterface.BUTTON_NEGATIVE);
        assertStarted(NAA1ListActivity.class);
        assertEquals("2", one("SELECT QTY FROM TXD000NAA11"));

        items = Screens.start(new Intent(app(), NAA1ListActivity.class));
        tap(items, 1);
        entry = Screens.next();
        // Rows for the same item under another unit are inserted into both tables. Deleting the
        // entry must start one screen and remove only the rows of the entry's own unit, leaving
        // these.
        String unit = "(?, 'TC01', 'K1001', 'TC01', 'P01', 'R0001', 'EQ1001', 'MT1002', '箱', 'V001')";
        sql("INSERT INTO TXD000NAA11 (ID, CNTRCO, CNTRNO, CO, PMFCT, RVSNO, EQNO, MTNO, UN, VNDNO) VALUES " + unit, "B1");
        sql("INSERT INTO TXD000NAA12 (ID, CNTRCO, CNTRNO, CO, PMFCT, RVSNO, EQNO, MTNO, UN, VNDNO) VALUES " + unit, "B1");
        pause();
        Screens.click(entry, R.id.btnDEL);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, started().size());
        assertEquals("箱", one("SELECT group_concat(UN) FROM TXD000NAA11"));
        assertEquals("箱", one("SELECT group_concat(UN) FROM TXD000NAA12"));
    }

    @Test
    public void photoSlotsShowTheirFirstThumbnailAndOpenTheGallery() throws Exception {
        Activity items = open(downloaded(server), 0, 0);
        File dir = Files.createTempDirectory("naa1").toFile();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG is encrypted with DES3Utils and saved under the THUMBNAIL_ prefix next to
        // photo name a.jpg. The entry must decode it into slot A's background, 4 pixels wide,
        // while slot B, with no photo, gets no bitmap.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(new File(dir, "THUMBNAIL_a.jpg").toPath(), DES3Utils.encryptMode(png.toByteArray()));
        sql("INSERT INTO TXD000NAA13 (ID, CNTRCO, CNTRNO, CO, PMFCT, RVSNO, EQNO, MTNO, UN, KDCLASS, ACGPEEPATH, ACGPEENM) VALUES ('P1', 'TC01', 'K1001', 'TC01', 'P01', 'R0001', 'EQ1001', 'MT1001', '組', 'A', ?, 'a.jpg')", dir.getPath());
        tap(items, 0);
        Activity entry = Screens.next();
        assertEquals(4, ((BitmapDrawable) entry.findViewById(R.id.txtACGPEENM_A).getBackground()).getBitmap().getWidth());
        assertFalse(entry.findViewById(R.id.txtACGPEENM_B).getBackground() instanceof BitmapDrawable);
        int[] slots = {R.id.txtACGPEENM_A, R.id.txtACGPEENM_B, R.id.txtACGPEENM_C};
        // Each slot is clicked on a newly started entry. Each click must open the gallery and set
        // the current KDCLASS to A, B or C by slot.
        for (int i = 0; i < 3; i++) {
            Screens.click(Screens.start(new Intent(app(), NAA1_EntryActivity.class)), slots[i]);
            assertStarted(ImageGalleryActivity.class);
            assertEquals("ABC".substring(i, i + 1), app()._current_RVSNO_KDCLASS);
        }
    }
}
