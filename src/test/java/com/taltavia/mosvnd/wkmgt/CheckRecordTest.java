/*
 * Exercises the check-record screens after a full sign-in and download from a server shared by the
 * class. It covers the form list of a repair order (NAA14GroupListActivity), the items of a form
 * (NAA14ListActivity) with one dialog per item, and the entry by inspection item
 * (NAA14_EntryActivity). It borrows navigation, list, dialog and SQL helpers from RepairOrderTest.
 * Each test reaches its screen by clicks, then checks both what the views show and what was
 * written to TXD000NAA14. In that table ULMK='Y' marks a row as uploaded. Guarded clicks are
 * preceded by pause() because the app refuses a second guarded click that comes too soon.
 */
package com.taltavia.mosvnd.wkmgt;

import static com.taltavia.mosvnd.Screens.pause;
import static com.taltavia.mosvnd.wkmgt.RepairOrderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.Screens;
import com.taltavia.mosvnd.StubServer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The check-record forms, their items and the entry by inspection item, on the check items of the download. */
@RunWith(RobolectricTestRunner.class)
public class CheckRecordTest {
    /**
     * Started once for the class and stopped after its last test, so every test talks to the same
     * process and to any uploads it already holds.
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

    @Before
    public void sounds() {
        // Runs before each test so that the app's save, error and camera sounds can play under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Repair items of order R0001, btnCHKRD: its forms. */
    private static Activity forms() {
        // Row 0 of the contract list, then row 0 of its orders, leads to the repair items of order
        // R0001.
        Activity items = open(downloaded(server), 0, 0);
        pause();
        Screens.click(items, R.id.btnCHKRD);
        return Screens.next();
    }

    /** The items of the first form of order R0001. */
    private static Activity items() {
        tap(forms(), 0);
        return Screens.next();
    }

    /**
     * Clicks the dialog's own OK button, then runs the main looper. The save, the toast and any
     * next dialog have therefore happened before the caller asserts.
     */
    private static void ok(AlertDialog dialog) {
        pause();
        dialog.findViewById(R.id.btnOK_DIALOG).performClick();
        idle();
    }

    private static void check(AlertDialog dialog, int radio) {
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
    }

    private static void type(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * Opens the app's calendar, finds the picker by the fragment tag it was shown under, and hands
     * the date straight to the screen's OnDateSetListener. The month argument is zero-based, as
     * the expected eight-digit text in the tests shows.
     */
    private static void pickDate(Activity screen, AlertDialog dialog) {
        pause();
        dialog.findViewById(R.id.btnCALENDAR_DIALOG).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        ((DatePickerDialog.OnDateSetListener) screen).onDateSet(picker, 2024, 2, 5);
    }

    @Test
    public void formsOfOrderWithTheirStatus() {
        Activity forms = forms();
        View form = row(forms, 0);
        assertEquals("F01", text(form, R.id.txtRDFRMNO));
        // All three items are unentered at first. After recordFormF01 writes a row for each of
        // F01's three items, a newly started list shows the form as done and waiting for upload.
        // Marking every row ULMK='Y' turns it into uploaded. New screen instances are started so
        // that they read the changed rows.
        assertEquals("【未完成，還有3項未輸入】", text(form, R.id.txtSTATUS));
        recordFormF01();
        forms = Screens.start(new Intent(app(), NAA14GroupListActivity.class));
        assertEquals("【已完成待上傳】", cell(forms, 0, R.id.txtSTATUS));
        sql("UPDATE TXD000NAA14 SET ULMK='Y'");
        forms = Screens.start(new Intent(app(), NAA14GroupListActivity.class));
        assertEquals("【已完成並上傳】", cell(forms, 0, R.id.txtSTATUS));
        tap(forms, 0);
        Activity items = Screens.next();
        assertTrue(items instanceof NAA14ListActivity);
        assertEquals("泵浦點檢表", text(items, R.id.txtRDFRMNM));
        // From the form list, btnExit and the back key must both return to the repair items
        // screen.
        exitAndBack(forms, NAA1ListActivity.class);
    }

    /** A grade saved as a new row, the list refreshed, the next item's dialog; then the grade changed in the same row. */
    @Test
    public void itemsOfFormSaveAndOpenTheNext() {
        Activity items = items();
        ListView list = items.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        assertEquals("軸封 / 洩漏檢查", text(row(list, 0), R.id.txtPARTNM_MNTIT));
        assertEquals("未輸入", text(row(list, 0), R.id.txtSTATUS));
        // The first item's dialog shows the grade radio group. Choosing G and pressing OK inserts
        // one not-uploaded row, and the list shows it at once. The app then opens the second
        // item's dialog, with its standard and a number field.
        tap(list, 0);
        AlertDialog grade = dialog();
        assertEquals(View.VISIBLE, grade.findViewById(R.id.layout_1_GDIBN).getVisibility());
        check(grade, R.id.radioCHKRD_1_G);
        ok(grade);
        String id = one("SELECT ID FROM TXD000NAA14 WHERE RDFRMNO='F01' AND SORT='1' AND CHKRD='G' AND ULMK='N'");
        assertEquals("已輸入", cell(items, 0, R.id.txtSTATUS));
        AlertDialog next = dialog();
        assertNotSame(grade, next);
        assertEquals("4.5以下", text(next, R.id.txtMTNSTD_DIALOG));
        assertEquals(View.VISIBLE, next.findViewById(R.id.layoutNUMBER).getVisibility());

        // Reopening the first item edits the same row. The dialog starts with G checked, and after
        // D is chosen the table still has one row, found again by its ID.
        tap(items, 0);
        grade = dialog();
        assertTrue(((RadioButton) grade.findViewById(R.id.radioCHKRD_1_G)).isChecked());
        check(grade, R.id.radioCHKRD_1_D);
        ok(grade);
        assertEquals("1", one("SELECT COUNT(*) FROM TXD000NAA14"));
        assertEquals("D", one("SELECT CHKRD FROM TXD000NAA14 WHERE ID=?", id));
        exitAndBack(items, NAA14GroupListActivity.class);
    }

    @Test
    public void eachAtrChecksItsValue() {
        Activity items = items();
        // Each item type runs its own check: an empty grade, a number longer than 15 digits and an
        // empty yes/no each raise a toast. N/A is stored as the literal text "N/A".
        tap(items, 0);
        ok(dialog());
        assertEquals("[檢查值]不可空白!!", toast());
        tap(items, 1);
        type(dialog(), R.id.editCHKRD_NUMBER, "1234567890123456");
        ok(dialog());
        assertEquals("長度不可超過15個數字!!", toast());
        tap(items, 2);
        AlertDialog yn = dialog();
        ok(yn);
        assertEquals("[檢查值]不可空白!!", toast());
        check(yn, R.id.radioCHKRD_5_NA);
        ok(yn);
        assertEquals("N/A", one("SELECT CHKRD FROM TXD000NAA14 WHERE SORT='3'"));

        // The items screen reads the order, equipment and form from these application fields.
        // Setting them and starting the screen directly opens form F02 of R0002 without any
        // navigation.
        app()._current_RVSNO = "R0002";
        app()._current_RVSNO_EQNO = "EQ1002";
        app()._current_RDFRMNO = "F02";
        items = Screens.start(new Intent(app(), NAA14ListActivity.class));
        tap(items, 0);
        AlertDialog date = dialog();
        // Seven digits are refused; the date field needs exactly eight.
        type(date, R.id.editCHKRD_DATE, "2024031");
        ok(date);
        assertEquals("日期為8位數字!!", toast());
        pickDate(items, date);
        assertEquals("20240305", text(date, R.id.editCHKRD_DATE));
        ok(date);
        AlertDialog text = dialog();
        // Eleven ASCII letters go over the 10-character limit, while the ten CJK characters typed
        // next are accepted. The limit therefore counts characters, not bytes.
        type(text, R.id.editCHKRD_TEXT, "ABCDEFGHIJK");
        ok(text);
        assertEquals("[檢查值]不可超過10個字!!", toast());
        type(text, R.id.editCHKRD_TEXT, "濾網已清潔並更換墊片");
        ok(text);
        // The inner ordered select makes group_concat join F02's values by SORT, so the date item
        // comes before the text item.
        assertEquals("20240305,濾網已清潔並更換墊片", one("SELECT group_concat(CHKRD) FROM (SELECT CHKRD FROM TXD000NAA14 WHERE RDFRMNO='F02' ORDER BY SORT)"));
    }

    @Test
    public void uploadedRowCannotBeChanged() {
        Activity main = downloaded(server);
        // A row for item 1 of F01, already marked ULMK='Y', is inserted before the screens are
        // opened. The item list therefore shows that item as uploaded from the start.
        sql("INSERT INTO TXD000NAA14 (ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, CHKRD, ULMK) VALUES ('U1', 'TC01', 'P01', 'R0001', 'EQ1001', 'F01', '1', '1', 'G', 'Y')");
        Activity items = open(main, 0, 0);
        pause();
        Screens.click(items, R.id.btnCHKRD);
        tap(Screens.next(), 0);
        items = Screens.next();
        assertEquals("已上傳", cell(items, 0, R.id.txtSTATUS));
        tap(items, 0);
        AlertDialog locked = dialog();
        // The dialog for an uploaded row shows its notice. OK leaves the stored grade G untouched
        // but still moves on to the next item's dialog.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.txtULMKMSG).getVisibility());
        check(locked, R.id.radioCHKRD_1_D);
        ok(locked);
        assertEquals("G", one("SELECT CHKRD FROM TXD000NAA14 WHERE ID='U1'"));
        assertEquals("4.5以下", text(dialog(), R.id.txtMTNSTD_DIALOG));
    }

    /** Item MT1001 of R0001: its downloaded check item and four added standards, one of each kind, entered in turn; then one changed. */
    @Test
    public void byInspectionItem() {
        // The downloaded check item belongs to form F01. The four rows inserted under F09 share
        // part, inspection item and unit and have one ATR kind each. That gives inspection item 外觀
        // four standards, while 洩漏檢查 keeps its one.
        Activity items = open(downloaded(server), 0, 0);
        assertEquals("目視無滴漏", one("SELECT CHKSTD FROM TXD000NA014 WHERE ID='NA014-0001' AND MTNO='MT1001' AND EQKD='泵浦'"));
        String[][] stds = {{"1", "1長度", "NUMBER"}, {"2", "2說明", "TEXT"}, {"3", "3下次保養日", "DATE"}, {"4", "4是否正常", "YN"}};
        for (String[] std : stds) {
            sql("INSERT INTO TXD000NA014 (ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, RDFRMNM, PARTNM, MNTIT, STD, LL, UPL, UN, ATR, MTNO) VALUES (?, 'TC01', 'P01', 'R0001', 'EQ1001', 'F09', ?, '1', '軸封檢查', '軸封', '外觀', ?, '', '', '組', ?, 'MT1001')", "X" + std[0], std[0], std[1], std[2]);
        }
        tap(items, 0);
        Activity entry = Screens.next();
        // From the repair item's entry screen, btnCHKRD opens the entry by inspection item.
        Screens.click(entry, R.id.btnCHKRD);
        entry = Screens.next();
        assertTrue(entry instanceof NAA14_EntryActivity);
        pause();
        Screens.click(entry, R.id.btnSELECT);
        ListView mntit = dialog().findViewById(R.id.listView_MNTIT);
        // Each inspection-item row shows entered over total. Once all four standards are saved,
        // the count changes to the completed label.
        assertEquals("外觀  ( 0 / 4 )", text(row(mntit, 0), R.id.txtMNTIT));
        assertEquals("洩漏檢查  ( 0 / 1 )", text(row(mntit, 1), R.id.txtMNTIT));
        tap(mntit, 0);
        ListView list = entry.findViewById(R.id.listView_STD);
        assertEquals(4, list.getCount());
        assertEquals("尚未輸入", text(row(list, 0), R.id.txtCHKRD));

        // Saving one standard moves straight to the next standard's dialog. The four dialogs
        // therefore come in SORT order: number, text, date, yes/no.
        tap(list, 0);
        AlertDialog number = dialog();
        ok(number);
        assertEquals("[檢查值]不可空白!!", toast());
        type(number, R.id.editCHKRD_NUMBER, "12");
        ok(number);
        assertEquals("12", text(row((ListView) entry.findViewById(R.id.listView_STD), 0), R.id.txtCHKRD));
        type(dialog(), R.id.editCHKRD_TEXT, "正常");
        ok(dialog());
        AlertDialog date = dialog();
        pickDate(entry, date);
        ok(date);
        check(dialog(), R.id.radioCHKRD_5_Y);
        ok(dialog());
        // ORDER BY SORT, IT makes the joined values follow the order in which the standards were
        // inserted.
        assertEquals("12,正常,20240305,Y", one("SELECT group_concat(CHKRD) FROM (SELECT CHKRD FROM TXD000NAA14 WHERE MTNO='MT1001' AND MNTIT='外觀' AND UN='組' AND RDFRMNO='F09' ORDER BY SORT, IT)"));
        pause();
        Screens.click(entry, R.id.btnSELECT);
        assertEquals("外觀  (全數完成)", text(row((ListView) dialog().findViewById(R.id.listView_MNTIT), 0), R.id.txtMNTIT));
        tap((ListView) dialog().findViewById(R.id.listView_MNTIT), 0);

        // Re-entering the first standard edits its row: the count stays at four, and only CHKRD
        // changes from 12 to 13.
        tap((ListView) entry.findViewById(R.id.listView_STD), 0);
        number = dialog();
        assertEquals("12", text(number, R.id.editCHKRD_NUMBER));
        type(number, R.id.editCHKRD_NUMBER, "13");
        ok(number);
        assertEquals("4", one("SELECT COUNT(*) FROM TXD000NAA14"));
        assertEquals("13", one("SELECT CHKRD FROM TXD000NAA14 WHERE STD='1長度'"));
        exitAndBack(entry, NAA1ListActivity.class);
    }
}
