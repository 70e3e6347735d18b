/*
 * Drives the account screens under Robolectric against a StubServer that is started fresh for each
 * test and stopped after it. Tests act through the Screens and Session helpers. They check three
 * things: toasts and started screens, rows in the app's SQLite tables read through rows(), and the
 * MOSVND shared preferences. Results are read only after the main looper has run the posted work,
 * which is why press, toast and back idle it.
 */
package com.taltavia.mosvnd;

import static com.taltavia.mosvnd.Screens.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxui.view.dialog.RxDialogSureCancel;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Settings, the sync that follows, Login, the change of password and leaving, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    static AppApplication app() {
        return (AppApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Turns each row into its columns joined by "|", so (E001, abc) becomes "E001|abc". An SQL
     * NULL comes out as the text null, while an empty string leaves nothing after the bar.
     */
    static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app()._databse.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    /**
     * The first settings sync must reach LoginActivity by way of InitActivity. It must leave the
     * server time in TXD000SEPA1, a 32-character token only for the settings account, and the
     * vendor, address, pixel and retention values in preferences. Saving changed settings later
     * syncs again and leaves one staff row for the new vendor and employee.
     */
    @Test
    public void settingsSyncStoresServerTimeAndStaffThenOpensLogin() {
        Session.settings(server, "V001", "E001", "1234");
        assertTrue(Screens.awaitNext() instanceof InitActivity);
        Screens.idle(600);
        Activity login = Screens.next();
        assertTrue(login instanceof LoginActivity);
        assertEquals("1.0", rows("SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='APPVER'").get(0));
        // There must be exactly one SYSTIME row, and it must match the time held in memory.
        assertEquals(List.of(app()._SYSTIME), rows("SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='SYSTIME'"));
        assertTrue(app()._SYSTIME.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String token = app()._LOGIN_TOKEN;
        assertEquals(32, token.length());
        // E002 arrives with an empty token, which rows() shows as nothing after the bar.
        assertEquals(List.of("E001|" + token, "E002|"), rows("SELECT EMPID, TOKEN FROM TXD000AMU11 ORDER BY EMPID"));
        SharedPreferences prefs = app().getSharedPreferences("MOSVND", Context.MODE_PRIVATE);
        assertEquals(List.of("V001", server.address(), "120", "30"), List.of(prefs.getString("VNDNO", ""),
                prefs.getString("SERVERIP", ""), prefs.getString("CAMERAPIXEL", ""), prefs.getString("DELDATADAYS", "")));
        Screens.click(login, R.id.btnSetting);
        Activity settings = Screens.next();
        assertEquals("V001", ((EditText) settings.findViewById(R.id.editVNDNO)).getText().toString());
        Screens.type(settings, R.id.editVNDNO, "V002");
        Screens.type(settings, R.id.editEMPID, "E101");
        Screens.type(settings, R.id.editPSWD, "abcd");
        pause();
        Screens.click(settings, R.id.btnOK);
        assertTrue(Screens.awaitNext() instanceof InitActivity);
        assertEquals(List.of("V002|E101|張志強"), rows("SELECT VNDNO, EMPID, NM FROM TXD000AMU11"));
    }

    /**
     * Runs the main looper after the click, so any dialog or toast the click posts exists when the
     * next line looks.
     */
    static void press(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Idles first, so a toast posted by the last action counts.
     */
    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last screen of this app that was started, or null. */
    static Intent started() {
        Intent intent;
        Intent last = null;
        // Drains the whole queue, so a later call sees only screens started after this one.
        // Intents without a component are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = intent.getComponent() != null ? intent : last;
        }
        return last;
    }

    static Activity loginScreen() {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /**
     * Sends only the key-down event, then idles so the back handling and any dialog it opens have
     * run.
     */
    static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The server refuses password 0000. The test waits for the server's message, then checks that
     * no screen opened and no staff row was stored.
     */
    @Test
    public void refusedAccountShowsTheServersMessageAndStays() {
        Session.settings(server, "V001", "E001", "0000");
        Screens.waitUntil(() -> "廠商、帳號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started());
        assertEquals(List.of(), rows("SELECT EMPID FROM TXD000AMU11"));
    }

    /**
     * With the four required fields valid, each case breaks one field, taps OK and expects that
     * field's message. It then puts the old value back, so the next case fails only on its own
     * field. Values of 201 pixels and 6 days sit just past the limits, and a lowercase y fails the
     * Y/N check.
     */
    @Test
    public void eachSettingsCheckShowsItsMessage() {
        Screens.launch();
        Screens.idle(600);
        Activity settings = Screens.next();
        Screens.type(settings, R.id.editVNDNO, "V001");
        Screens.type(settings, R.id.editVNDNM, "廠商");
        Screens.type(settings, R.id.editEMPID, "E001");
        Screens.type(settings, R.id.editPSWD, "1234");
        Object[][] cases = {
                {R.id.editVNDNO, "", "[廠商統編]不可空白!!\n"},
                {R.id.editCAMERAPIXEL, "201", "[拍照像素]必須在120~200之間!!\n"},
                {R.id.editCAMERAROTATE, "y", "[拍照是否轉向(Y/N)]只能是Y或N !!\n"},
                {R.id.editCNTRNOSHOWRVSNO, "X", "[合約列表顯示修復單號(Y/N)]只能是Y或N !!\n"},
                {R.id.editSAVEEXITMK, "1", "[存檔自動離開]只能是Y或N !!\n"},
                {R.id.editDELDATADAYS, "6", "[已上傳資料保留天數]必須在7~60之間!!\n"},
        };
        for (Object[] c : cases) {
            String good = ((EditText) settings.findViewById((int) c[0])).getText().toString();
            Screens.type(settings, (int) c[0], (String) c[1]);
            pause();
            Screens.click(settings, R.id.btnOK);
            assertEquals(c[2], toast());
            Screens.type(settings, (int) c[0], good);
        }
        assertNull(started());
    }

    /**
     * The id is typed as e001 yet is remembered as E001. A wrong password gives the login error
     * toast; the right one opens MainActivity. After that a new token replaces the synced one in
     * memory and in TXD000AMU11, and a fresh login screen returns with the id filled in and the
     * box checked.
     */
    @Test
    public void loginChecksThePasswordRemembersTheIdAndRefreshesTheToken() {
        Session.settings(server, "V001", "E001", "1234");
        Screens.awaitNext();
        Screens.idle(600);
        Activity login = Screens.next();
        String synced = app()._LOGIN_TOKEN;
        Screens.type(login, R.id.editEMPID, "e001");
        Screens.type(login, R.id.editPSWD, "4321");
        Screens.click(login, R.id.btnLogin);
        assertEquals("帳號或密碼輸入錯誤，請重新輸入!", toast());
        Screens.type(login, R.id.editPSWD, "1234");
        press(login.findViewById(R.id.chkREMID));
        Screens.click(login, R.id.btnLogin);
        assertTrue(Screens.next() instanceof MainActivity);
        SharedPreferences prefs = app().getSharedPreferences("MOSVND", Context.MODE_PRIVATE);
        assertEquals("Y", prefs.getString("CHKREMID", ""));
        assertEquals("E001", prefs.getString("REMID", ""));
        // The token changes only after MainActivity has opened, so the test polls instead of
        // reading it at once.
        Screens.waitUntil(() -> !app()._LOGIN_TOKEN.equals(synced));
        assertEquals(List.of(app()._LOGIN_TOKEN), rows("SELECT TOKEN FROM TXD000AMU11 WHERE EMPID='E001'"));
        Activity again = loginScreen();
        assertEquals("E001", ((EditText) again.findViewById(R.id.editEMPID)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.chkREMID)).isChecked());
    }

    /** Ws_userdata gives the token to the Settings account only; another user who signs in gets one from checkLogin. */
    @Test
    public void anotherUserGetsATokenFromCheckLogin() {
        Session.settings(server, "V001", "E001", "1234");
        Screens.awaitNext();
        Screens.idle(600);
        Activity login = Screens.next();
        Screens.type(login, R.id.editEMPID, "E002");
        Screens.type(login, R.id.editPSWD, "5678");
        Screens.click(login, R.id.btnLogin);
        assertTrue(Screens.next() instanceof MainActivity);
        Screens.waitUntil(() -> !app()._LOGIN_TOKEN.isEmpty());
        // Ordered by EMPID, index 0 is E001 with its synced token and index 1 is E002 with the one
        // checkLogin gave, so the two must differ.
        List<String> tokens = rows("SELECT TOKEN FROM TXD000AMU11 ORDER BY EMPID");
        assertEquals(app()._LOGIN_TOKEN, tokens.get(1));
        assertEquals(32, tokens.get(0).length());
        assertFalse(tokens.get(0).equals(tokens.get(1)));
    }

    /** Makes the stub server's next reply to the api a proxy's error page instead of JSON. */
    static void breakNext(StubServer server, String api) throws Exception {
        // The reply is closed at once because only its effect on the stub matters. It must run
        // before the action whose call should fail.
        NetWorkOkhttp.getSafeOkHttpClient("https://").newCall(new Request.Builder().url("https://" + server.address() + "/break/" + api).build()).execute().close();
    }

    /**
     * Opens a new login screen and signs in with password 1234. Any toast or started screen is
     * left for the caller to check.
     */
    static void login(String empid) {
        Activity login = loginScreen();
        Screens.type(login, R.id.editEMPID, empid);
        Screens.type(login, R.id.editPSWD, "1234");
        Screens.click(login, R.id.btnLogin);
    }

    /** What checkLogin finds after the local check passed: an ID with a quote, a bad address, a broken reply, no connection. */
    @Test
    public void loginReportsWhatTheServerCheckFinds() throws Exception {
        Session.settings(server, "V001", "E001", "1234");
        Screens.awaitNext();
        // A local row with a double quote in its id and the MD5 of 1234 gets the sign-in past the
        // password check, so the quote reaches the server, whose refusal is expected.
        app()._databse.getWritableDatabase().execSQL("INSERT INTO TXD000AMU11 (VNDNO, EMPID, NM, PSWD) VALUES ('V001', 'E\"9', 'X', ?)", new Object[]{Utils.doMD5("1234")});
        login("E\"9");
        Screens.waitUntil(() -> "廠商、帳號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        String address = app()._HTTP_IP;
        // The port is not a number. Because started() drained the queue just before, the following
        // check proves that no new screen opened.
        app()._HTTP_IP = "127.0.0.1:x";
        started();
        login("E001");
        assertEquals("帳號或密碼輸入錯誤，請重新輸入!", toast());
        assertNull(started());
        app()._HTTP_IP = address;
        // A reply that is not JSON must report a failed check, and a stopped server must report no
        // connection.
        breakNext(server, "checkLogin");
        login("E001");
        Screens.waitUntil(() -> "登入資料檢查失敗，請重新登入!!".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        login("E001");
        Screens.waitUntil(() -> "請確認已開啟Wi-Fi或行動數據!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Walks the change-password dialog through each refusal in turn: a blank field, a new and
     * confirm password that differ, a wrong old password with the dialog kept open, and a broken
     * server reply. A correct retry closes the dialog and changes the token. It stores the MD5 of
     * the new password with that token, and the new password then signs in.
     */
    @Test
    public void changePasswordChecksTheFieldsThenUpdatesServerAndTable() throws Exception {
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        // Waits for the post-login token to land in the table, so the later check that it changed
        // compares against a settled value.
        Screens.waitUntil(() -> rows("SELECT TOKEN FROM TXD000AMU11 WHERE EMPID='E001'").contains(app()._LOGIN_TOKEN));
        pause();
        Screens.click(main, R.id.imgBtnCHANGEPWD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("王大明", ((TextView) dialog.findViewById(R.id.txtNM_DIALOG)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editOLDPSWD_DIALOG)).setText("1234");
        pause();
        press(dialog.findViewById(R.id.btnOK_CHANGEPWD_DIALOG));
        assertEquals("[舊密碼]、[新密碼]及[確認密碼]不可空白!!", toast());
        ((EditText) dialog.findViewById(R.id.editNEWPSWD_DIALOG)).setText("4321");
        ((EditText) dialog.findViewById(R.id.editCFMPSWD_DIALOG)).setText("4322");
        pause();
        press(dialog.findViewById(R.id.btnOK_CHANGEPWD_DIALOG));
        assertEquals("[新密碼]和[確認密碼]不一致，請確認!!", toast());
        ((EditText) dialog.findViewById(R.id.editCFMPSWD_DIALOG)).setText("4321");
        ((EditText) dialog.findViewById(R.id.editOLDPSWD_DIALOG)).setText("1235");
        pause();
        press(dialog.findViewById(R.id.btnOK_CHANGEPWD_DIALOG));
        assertEquals("[舊密碼]輸入錯誤，請確認!!", toast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editOLDPSWD_DIALOG)).setText("1234");
        breakNext(server, "updateEmpData");
        pause();
        press(dialog.findViewById(R.id.btnOK_CHANGEPWD_DIALOG));
        Screens.waitUntil(() -> "伺服器回應異常，無法確認密碼是否已修改!!".equals(ShadowToast.getTextOfLatestToast()));
        pause();
        Screens.click(main, R.id.imgBtnCHANGEPWD);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editOLDPSWD_DIALOG)).setText("1234");
        ((EditText) dialog.findViewById(R.id.editNEWPSWD_DIALOG)).setText("4321");
        ((EditText) dialog.findViewById(R.id.editCFMPSWD_DIALOG)).setText("4321");
        String before = app()._LOGIN_TOKEN;
        pause();
        press(dialog.findViewById(R.id.btnOK_CHANGEPWD_DIALOG));
        assertFalse(dialog.isShowing());
        Screens.waitUntil(() -> "密碼已修改完成，下次請用新密碼登入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(before.equals(app()._LOGIN_TOKEN));
        assertEquals(List.of(Utils.doMD5("4321") + "|" + app()._LOGIN_TOKEN), rows("SELECT PSWD, TOKEN FROM TXD000AMU11 WHERE EMPID='E001'"));
        Activity login = loginScreen();
        Screens.type(login, R.id.editEMPID, "E001");
        Screens.type(login, R.id.editPSWD, "4321");
        Screens.click(login, R.id.btnLogin);
        assertTrue(Screens.next() instanceof MainActivity);
    }

    /**
     * Each of the three screens opens the exit dialog by its own route: the Exit button, the back
     * key or logout. The sure button, "繼續操作", keeps the screen. The cancel button, "離開", finishes
     * the screen and kills the process.
     */
    @Test
    public void exitDialogsStayOrEndTheApp() {
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        Activity init = Screens.start(Screens.launchIntent());
        Activity login = loginScreen();
        Runnable[] openers = {
                () -> Screens.click(init, R.id.btnExit),
                () -> back(login),
                () -> { pause(); Screens.click(main, R.id.imgBtnLOGOUT); },
        };
        Activity[] screens = {init, login, main};
        for (int i = 0; i < screens.length; i++) {
            openers[i].run();
            RxDialogSureCancel dialog = (RxDialogSureCancel) ShadowDialog.getLatestDialog();
            assertEquals("繼續操作", dialog.getSureView().getText().toString());
            press(dialog.getSureView());
            assertFalse(dialog.isShowing() || screens[i].isFinishing());
            openers[i].run();
            dialog = (RxDialogSureCancel) ShadowDialog.getLatestDialog();
            assertEquals("離開", dialog.getCancelView().getText().toString());
            // Forgets earlier kills, so wasKilled reflects only this round's tap.
            ShadowProcess.clearKilledProcesses();
            press(dialog.getCancelView());
            assertTrue(screens[i].isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    /**
     * Before sign-in, Exit from the settings screen returns to LoginActivity; after sign-in, the
     * back key returns to MainActivity.
     */
    @Test
    public void settingsExitAndBackReturnToLoginOrMain() {
        Screens.launch();
        Activity login = loginScreen();
        Screens.click(login, R.id.btnSetting);
        Activity settings = Screens.next();
        assertTrue(settings instanceof SettingActivity);
        pause();
        Screens.click(settings, R.id.btnExit);
        assertTrue(settings.isFinishing() && Screens.next() instanceof LoginActivity);
        Session.signIn(server, "V001", "E001", "1234");
        settings = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        back(settings);
        assertTrue(settings.isFinishing() && Screens.next() instanceof MainActivity);
    }
}
