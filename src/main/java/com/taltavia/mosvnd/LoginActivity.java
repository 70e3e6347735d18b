/*
 * Signs an operator in by matching the entered account and password against a local table, then
 * opens the main screen. On create, it binds the application object, creates the database helper
 * if there is none, wires the buttons and requests location, storage and camera permissions. It
 * also prefills the account field from the "MOSVND" preferences when remembering is on. On a match
 * at login, the row's fields are copied into application-wide state, Ws_checklogin is started, the
 * remembered account is saved or cleared, and MainActivity replaces this screen. The back key and
 * the Exit button both lead to a confirmation dialog that ends the process.
 */
package com.taltavia.mosvnd;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.dataexchange.Ws_checklogin;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.RxAppTool;
import com.tamsiree.rxkit.RxDeviceTool;
import com.tamsiree.rxkit.RxPermissionsTool;
import com.tamsiree.rxkit.view.RxToast;
import com.tamsiree.rxui.view.dialog.RxDialogSureCancel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LoginActivity extends AppCompatActivity {
    public static final String TAG = "LoginActivity";
    private Button btnLogin;
    private Button btnExit;
    /**
     * Cast from getApplication(); it carries the database helper and the logged-in fields that
     * other screens read after this one finishes.
     */
    public AppApplication _AppApplication;


    public String _LOGIN_NOTEID = "";
    private EditText editEMPID;

    private EditText editPSWD;
    private Button btnSetting;
    private TextView txtVer;

    private CheckBox chkREMID;
    /**
     * Backs the "MOSVND" preference file, where CHKREMID holds "Y" or "N" and REMID holds the last
     * remembered account.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initApp();
    }

    public void initApp() { // 初始化系統環境及用戶操作的View功能
        // The null check keeps the same application reference if initApp runs again.
        if (_AppApplication == null) {
            _AppApplication = (AppApplication) this.getApplication(); // 獲取Application實例

        }
        // The helper lives on the application, so it is built once per process and reused by later
        // activities instead of being recreated on each login.
        if (_AppApplication._databse == null) { // 尚未建立資料庫時建立
            _AppApplication._databse = new DBInit(LoginActivity.this);
        }
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_name_login)); // 設定APP的title

        // Marks this session as signed in by account and password rather than by card.
        _AppApplication._LOGIN_USE_CARD = false; // 不使用卡片登入

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new onclick_BtnLogin());

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new onclick_BtnExit());

        editEMPID = findViewById(R.id.editEMPID); // 帳號輸入欄位
        editPSWD = findViewById(R.id.editPSWD); // 密碼輸入欄位

        btnSetting = findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new onclick_btnSetting());

        txtVer = findViewById(R.id.txtVer); // 版本資訊
        txtVer.setText("ver:" + RxAppTool.getAppVersionName(this));
        chkREMID = findViewById(R.id.chkREMID);
        // Permissions are only requested here; nothing waits for the answer, so login works
        // whether or not they are granted.
        RxPermissionsTool.with(this)
                .addPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .addPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .addPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .addPermission(Manifest.permission.CAMERA)
                .initPermission();


        //**********讀取使用者帳號記憶歷史紀錄 */
        prefs = getSharedPreferences("MOSVND", MODE_PRIVATE);
        String CHKREMID = prefs.getString("CHKREMID", "N");
        String REMID = prefs.getString("REMID", "");    // 保留上次登入成功的帳號
        // Both checks are needed: CHKREMID "Y" with an empty REMID leaves the field blank and the
        // box unchecked.
        if (CHKREMID.equalsIgnoreCase("Y") && !REMID.equalsIgnoreCase("")) {
            editEMPID.setText(REMID);
            chkREMID.setChecked(true); // 若已有歷史記錄，預設勾選記住帳號

        }


    }


    /**
     * With a non-empty i_tagno, the row is matched on EMPID against the tag value alone and the
     * password is ignored; otherwise EMPID and PSWD must both match. Single quotes are doubled, so
     * O'NEIL becomes O''NEIL inside the SQL literal. Returns true once a row has been read without
     * an exception.
     */
    private boolean checkTagNoEmpid(String i_tagno, String i_empid, String i_pswd) {


        String ServiceSql = "";
        if (!i_tagno.equalsIgnoreCase("")) {
            ServiceSql = "SELECT AMU11.EMPID, AMU11.NM, AMU11.TAGNO, AMU11.VNDNO, AMU11.TOKEN FROM TXD000AMU11 AS AMU11 " +
                    " WHERE EMPID='" + i_tagno.replace("'", "''") + "' LIMIT 1";
        } else {
            ServiceSql = "SELECT AMU11.EMPID, AMU11.NM, AMU11.TAGNO, AMU11.VNDNO, AMU11.TOKEN FROM TXD000AMU11 AS AMU11 " +
                    " WHERE EMPID='" + i_empid.replace("'", "''") + "' AND PSWD='" + i_pswd.replace("'", "''") + "'  LIMIT 1";
        }
        boolean rtn = false;
        Cursor result = null;
        try {
            String LOGIN_VNDNO = "";
            String LOGIN_NM = "";
            String LOGIN_EMPID = "";
            String LOGIN_TOKEN = "";
            // The cursor is closed in finally, so it is released on success, on no match and when
            // reading throws.
            result = _AppApplication._databse.getCursorBySql(ServiceSql);
            while (result.moveToNext()) {
                rtn = true;

                // Each column is read as a blob, decoded as UTF-8 and trimmed; a null blob becomes
                // an empty string.
                if (result.getBlob(result.getColumnIndex("EMPID")) == null)
                    LOGIN_EMPID = "";
                else
                    LOGIN_EMPID = (new String(result.getBlob(result.getColumnIndex("EMPID")), "UTF8")).trim();
                if (result.getBlob(result.getColumnIndex("VNDNO")) == null)
                    LOGIN_VNDNO = "";
                else
                    LOGIN_VNDNO = (new String(result.getBlob(result.getColumnIndex("VNDNO")), "UTF8")).trim();

                if (result.getBlob(result.getColumnIndex("NM")) == null) {
                    LOGIN_NM = "";
                } else
                    LOGIN_NM = (new String(result.getBlob(result.getColumnIndex("NM")), "UTF8")).trim();

                if (result.getBlob(result.getColumnIndex("TOKEN")) == null) {
                    LOGIN_TOKEN = "";
                } else
                    LOGIN_TOKEN = (new String(result.getBlob(result.getColumnIndex("TOKEN")), "UTF8")).trim();
                _AppApplication._LOGIN_VNDNO = LOGIN_VNDNO;
                _AppApplication._LOGIN_NM = LOGIN_NM;
                // The vendor name comes from the application's _VNDNM, not from the matched row.
                _AppApplication._LOGIN_VNDNM = _AppApplication._VNDNM; // 顯示已綁定的廠商
                _AppApplication._LOGIN_EMPID = LOGIN_EMPID;
                _AppApplication._LOGIN_TOKEN = LOGIN_TOKEN;

                String androidID = RxDeviceTool.getAndroidId(this);

                String macAddress = RxDeviceTool.getMacAddress(this);

                String uniqueId = RxDeviceTool.getUniqueSerialNumber();
                // Stored as serial, Android ID and MAC address, in that order, joined by commas.
                _AppApplication._UNIQUE_SERIAL_NUMBE = uniqueId + "," + androidID + "," + macAddress;

                // 檢查登入帳號密碼是否有效
                new Ws_checklogin(this, this, LOGIN_VNDNO, LOGIN_EMPID, i_pswd);

                rtn = true;
            }
        } catch (Exception e) {
            // Any exception while reading or decoding makes the login fail with the error toast,
            // even if some application fields were already assigned.
            rtn = false;
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return rtn;
    }

    /**
     * The "sure" button, labelled continue, only closes the dialog; the "cancel" button, labelled
     * leave, is the one that exits.
     */
    private void ExitDialog() {

        final RxDialogSureCancel rxDialogSureCancel = new RxDialogSureCancel(this);
        rxDialogSureCancel.setTitle("提示");
        rxDialogSureCancel.setSure("繼續操作");
        rxDialogSureCancel.setCancel("離開");
        rxDialogSureCancel.setContent("要離開系統嗎?");
        rxDialogSureCancel.getSureView().setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                rxDialogSureCancel.cancel();
            }

        });
        rxDialogSureCancel.getCancelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rxDialogSureCancel.cancel();
                finish();
                // Killing the process after finish ends the whole app, so the application object,
                // its database helper and the login fields are all dropped.
                android.os.Process.killProcess(android.os.Process.myPid());

            }

        });
        rxDialogSureCancel.show();
    }

    /**
     * Same dialog layout as ExitDialog, but the cancel button asks PowerManager to reboot the
     * device.
     */
    private void RebootDialog() {

        final RxDialogSureCancel rxDialogSureCancel = new RxDialogSureCancel(this);
        rxDialogSureCancel.setTitle("提示");
        rxDialogSureCancel.setSure("繼續操作");
        rxDialogSureCancel.setCancel("重新開機");
        rxDialogSureCancel.setContent("要重新開機嗎?");
        rxDialogSureCancel.getSureView().setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                rxDialogSureCancel.cancel();
            }

        });
        rxDialogSureCancel.getCancelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PowerManager pM = (PowerManager) getSystemService(
                        Context.POWER_SERVICE);
                pM.reboot("");

            }

        });
        rxDialogSureCancel.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ExitDialog();
            // Returning false without calling super stops the back key from closing the activity,
            // so the dialog decides instead.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Reads SYSTIME from TXD000SEPA1 into the application, then compares it with now minus
     * _CHECK_TIME_HOUR hours. Both times are formatted as yyyy-MM-dd HH:mm:ss, whose fixed-width,
     * most-significant-first fields make string order match time order. Example: with a limit of
     * 24 and a SYSTIME 30 hours ago, the cutoff is later, compareTo is positive and the warning is
     * returned.
     */
    private String checkSysTime() {
        // 檢查上次同步時間是否超過時限 */
        try {
            String sql = "SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='SYSTIME' ";

            Cursor result = _AppApplication._databse.getCursorBySql(sql);
            String SYSTIME = "";
            while (result.moveToNext()) {


                if (result.getBlob(result.getColumnIndex("SETID")) == null) {
                    SYSTIME = "";
                } else {
                    SYSTIME = (new String((byte[]) result.getBlob(result.getColumnIndex("SETID")), "UTF8")).trim();
                }
                _AppApplication._SYSTIME = SYSTIME;
            }
            if (result != null) {
                result.close();
            }

            Date sysTimetoDate = Utils.stringToDate(SYSTIME, "yyyy-MM-dd HH:mm:ss");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar ca = Calendar.getInstance();
            int otheSideMin = _AppApplication._CHECK_TIME_HOUR;
            // Subtracting the hour limit from the current time gives the oldest sync time still
            // accepted.
            ca.add(Calendar.HOUR, -otheSideMin);
            Date now = ca.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String nowDate = format.format(now);
            String nowSysTime = format.format(sysTimetoDate);

            // With the switch off, the check is skipped and the result is always the empty string.
            if (_AppApplication._TEST_SWITCH_CHECK_SYSTIME) {
                if (nowDate.compareTo(nowSysTime) > 0) { // 若現在的時間大於sysTime表示超過 */
                    return "距上次資料同步時間已超過"+_AppApplication._CHECK_TIME_HOUR+"個小時，請將設備連上網路後重新開啟MOS APP !!";


                }
            }

        } catch (Exception e) {

        }
        // The empty string means no warning; any exception in the steps above also ends here.
        return "";
    }

    /**
     * 設定按鈕事件
     */
    class onclick_btnSetting implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, SettingActivity.class);
            // Finishing after the start keeps the login screen out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
    }


    /**
     * 離開按鈕事件
     */
    class onclick_BtnExit implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ExitDialog();

        }
    }

    class onclick_BtnLogin implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // 判斷使用者帳號密碼是否正確

                String i_empid = editEMPID.getText().toString().toUpperCase();
                editPSWD = findViewById(R.id.editPSWD);
                // The transformed password is used both for the PSWD match and for Ws_checklogin,
                // so both see the same value.
                String PSWD = Utils.doMD5(editPSWD.getText().toString());
                // An empty tag selects the account-plus-password query.
                if (checkTagNoEmpid("", i_empid, PSWD)) {

                    prefs = getSharedPreferences("MOSVND", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // commit writes synchronously before this screen finishes; an unchecked box
                    // clears REMID, so the next launch starts with an empty field.
                    if (chkREMID.isChecked()) {

                        editor.putString("CHKREMID", "Y"); //記住帳號打開
                        editor.putString("REMID", i_empid); //記錄使用者帳號
                        editor.commit();

                    } else {
                        editor.putString("CHKREMID", "N"); //記住帳號關閉
                        editor.putString("REMID", ""); //清除使用者帳號
                        editor.commit();
                    }


                    Intent i = new Intent();
                    i.setClass(LoginActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    // Finishing prevents back from MainActivity returning to the login screen.
                    finish();
                } else {
                    // Shown both when no row matches and when the lookup threw.
                    RxToast.error("帳號或密碼輸入錯誤，請重新輸入!");
                }


            } catch (Exception e) {

            }
        }
    }

}
