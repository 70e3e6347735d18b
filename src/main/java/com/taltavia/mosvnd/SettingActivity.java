/*
 * Runs the vendor settings screen. onCreate fills the input fields from the "MOSVND" shared
 * preferences, using defaults where a key is missing, requests runtime permissions and shows a
 * composite device identifier. The OK button goes through BtnOK, which validates every field,
 * saves it back to the same preferences, copies the values into the shared AppApplication object
 * with the password hashed, and then starts a Ws_systime data exchange aimed at InitActivity. The
 * Exit button and the back key both return to MainActivity when a login employee id is set, and
 * otherwise to LoginActivity. checkSysTime compares the last sync time stored in the local
 * database against the current time minus a configured number of hours.
 */
package com.taltavia.mosvnd;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.dataexchange.Ws_systime;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.RxDataTool;
import com.tamsiree.rxkit.RxDeviceTool;
import com.tamsiree.rxkit.RxPermissionsTool;
import com.tamsiree.rxkit.view.RxToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingActivity extends AppCompatActivity {
    /**
     * Application object that carries settings and the database helper, so other screens read what
     * this screen stores.
     */
    public AppApplication _AppApplication;

    //按鈕
    private Button btnOK,btnExit;

    //其他 參數
    private SharedPreferences prefs;

    //設定輸入欄位
    private EditText editVNDNO,editVNDNM, editSERVERIP,editUNIQUESERIALNUMBE,
            editCAMERAPIXEL,editSAVEEXITMK,editDELDATADAYS,editCAMERAROTATE,editCNTRNOSHOWRVSNO,editEMPID,editPSWD;

    //設備序號
    public String _UniqueSerialNumbe;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //隱藏軟鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The cast relies on the manifest declaring AppApplication as the application class.
        if (_AppApplication == null)
            _AppApplication = ((AppApplication) getApplication());

        // Creates the database helper only when the application has none yet, so all screens share
        // one; checkSysTime queries through it.
        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }

        // Asks for the location, storage and camera permissions as soon as the screen opens,
        // before any field is used.
        RxPermissionsTool.with(this).addPermission(ACCESS_FINE_LOCATION)
                .addPermission(ACCESS_COARSE_LOCATION)
                .addPermission(READ_EXTERNAL_STORAGE)
                .addPermission(WRITE_EXTERNAL_STORAGE)
                .addPermission(CAMERA)
                .initPermission();

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new onclick_BtnOK());

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new SettingActivity.onclick_btnExit());

        String editText_HTTP_IP = "",editText_VNDNO="",editText_VNDNM="",
                editText_CAMERAPIXEL="", editText_SAVEEXITMK="", editText_DELDATADAYS = "",
                editText_CAMERAROTATE="",editText_CNTRNOSHOWRVSNO="",editText_CHKREMID="",editText_REMID="";

        // This is the same preferences file BtnOK writes, so saved values reappear the next time
        // the screen opens.
        prefs = getSharedPreferences("MOSVND", MODE_PRIVATE);

        // 讀取設定，未設定時取預設值
        editText_HTTP_IP = prefs.getString("SERVERIP", _AppApplication._DEF_SERVERIP); //讀取preference
        editText_VNDNO = prefs.getString("VNDNO", ""); //讀取preference
        editText_VNDNM = prefs.getString("VNDNM", ""); //讀取preference
        // Camera pixel defaults to 120, the lowest value BtnOK accepts; retention defaults to 30
        // days and the Y/N flags default to N, except save-exit, which defaults to Y.
        editText_CAMERAPIXEL = prefs.getString("CAMERAPIXEL", "120"); //讀取preference
        editText_SAVEEXITMK = prefs.getString("SAVEEXITMK", "Y"); //讀取preference
        editText_DELDATADAYS = prefs.getString("DELDATADAYS", "30"); //讀取preference
        editText_CAMERAROTATE = prefs.getString("CAMERAROTATE", "N"); //讀取preference
        editText_CNTRNOSHOWRVSNO = prefs.getString("CNTRNOSHOWRVSNO", "N"); //讀取preference
        // CHKREMID and REMID are only read here and never written by this class.
        editText_CHKREMID = prefs.getString("CHKREMID", "N"); //讀取preference
        editText_REMID = prefs.getString("REMID", ""); //讀取preference

        // The password field is never prefilled, so it must be typed again on every save.
        editEMPID = findViewById(R.id.editEMPID);
        editPSWD = findViewById(R.id.editPSWD);
        editVNDNO = findViewById(R.id.editVNDNO);
        editVNDNM = findViewById(R.id.editVNDNM);
        editSERVERIP = findViewById(R.id.editSERVERIP);
        editUNIQUESERIALNUMBE = findViewById(R.id.editUNIQUESERIALNUMBE);
        editCAMERAPIXEL = findViewById(R.id.editCAMERAPIXEL);
        editSAVEEXITMK = findViewById(R.id.editSAVEEXITMK);
        editDELDATADAYS = findViewById(R.id.editDELDATADAYS);
        editCAMERAROTATE = findViewById(R.id.editCAMERAROTATE);
        editCNTRNOSHOWRVSNO = findViewById(R.id.editCNTRNOSHOWRVSNO);

        editVNDNO.setText(editText_VNDNO);
        editVNDNM.setText(editText_VNDNM);
        editSERVERIP.setText(editText_HTTP_IP);
        editCAMERAPIXEL.setText(editText_CAMERAPIXEL);
        editSAVEEXITMK.setText(editText_SAVEEXITMK);
        editDELDATADAYS.setText(editText_DELDATADAYS);
        editCAMERAROTATE.setText(editText_CAMERAROTATE);
        editCNTRNOSHOWRVSNO.setText(editText_CNTRNOSHOWRVSNO);
        // The account field is prefilled with the remembered id only when CHKREMID is "Y" in any
        // letter case.
        if(editText_CHKREMID.equalsIgnoreCase("Y")){
            editEMPID.setText(editText_REMID);
        }


        /*
        *  抓 設備序號
        * */
        EditText editUNIQUESERIALNUMBE =  findViewById(R.id.editUNIQUESERIALNUMBE);

        // The identifier takes the form "serial,androidId,mac" and is stored in the application
        // object and in _UniqueSerialNumbe before it is displayed.
        String temp_ANDROID_SERIAL ;  // SERIAL 序號
        String temp_ANDROID_ID ;      // 裝置唯一識別碼
        String temp_MAC_ADDRESS ;     // Mac 位址

        try{
            temp_ANDROID_ID = RxDeviceTool.getAndroidId(this);
            temp_MAC_ADDRESS = RxDeviceTool.getMacAddress(this);


            temp_ANDROID_SERIAL = RxDeviceTool.getUniqueSerialNumber() ;
            temp_ANDROID_SERIAL  +=  "," + temp_ANDROID_ID ;
            temp_ANDROID_SERIAL  +=  "," + temp_MAC_ADDRESS ;

            _AppApplication._UNIQUE_SERIAL_NUMBE = temp_ANDROID_SERIAL ;
            _UniqueSerialNumbe =  _AppApplication._UNIQUE_SERIAL_NUMBE ;
            editUNIQUESERIALNUMBE.setText(_UniqueSerialNumbe);

        }catch (Exception ex){
            // If any lookup throws, nothing is stored and the identifier field stays empty.
            RxToast.error("取得設備序號有誤!!(NET_E_004)");
        }

    }

    // 檢查輸入欄位，儲存設定後進行資料同步
    private void BtnOK(){
        // Ignores a second press that comes too soon after the first, so one tap cannot start two
        // saves or exchanges.
        if (ButtonUtils.isFastDoubleClick(1)) {
            return;
        }
        try{
            final String HTTP_IP = editSERVERIP.getText().toString();       //伺服器的url(局域網)
            String VNDNO = editVNDNO.getText().toString();
            String VNDNM = editVNDNM.getText().toString();
            String EMPID = editEMPID.getText().toString();
            String PSWD = editPSWD.getText().toString();
            String UNIQUESERIALNUMBE = editUNIQUESERIALNUMBE.getText().toString();
            String CAMERAPIXEL = editCAMERAPIXEL.getText().toString();
            String SAVEEXITMK = editSAVEEXITMK.getText().toString();
            String DELDATADAYS = editDELDATADAYS.getText().toString();
            String CAMERAROTATE = editCAMERAROTATE.getText().toString();
            String CNTRNOSHOWRVSNO = editCNTRNOSHOWRVSNO.getText().toString();

            // Messages pile up here so the user sees every problem in a single toast instead of
            // fixing fields one at a time.
            StringBuffer error = new StringBuffer();
            Integer temp_int;

            if(RxDataTool.isNullString(VNDNO) ){error.append("[廠商統編]不可空白!!\n");}
            if(RxDataTool.isNullString(VNDNM) ){error.append("[廠商名稱]不可空白!!\n");}
            if(RxDataTool.isNullString(EMPID) ){error.append("[登入帳號]不可空白!!\n");}
            if(RxDataTool.isNullString(PSWD) ){error.append("[登入密碼]不可空白!!\n");}
            if(RxDataTool.isNullString(HTTP_IP) ){error.append("[Server IP]不可空白!!\n");}
            if(RxDataTool.isNullString(CAMERAPIXEL) ){
                error.append("[拍照像素]不可空白!!\n");
            }else{
                // The value must be an integer from 120 to 200 inclusive: "150" passes, "100" gets
                // the range message, and "abc" gets the integer message.
                if(RxDataTool.isInteger(CAMERAPIXEL)  ){
                    temp_int = Integer.parseInt(CAMERAPIXEL);
                    if(temp_int < 120 || temp_int > 200  ){
                        error.append("[拍照像素]必須在120~200之間!!\n");
                    }
                }else{
                    error.append("[拍照像素]必須為正整數!!\n");
                }

            }

            if(RxDataTool.isNullString(CAMERAROTATE) ){
                error.append("[拍照是否轉向(Y/N)]不可空白!!\n");
            }else{
                // Each Y/N field accepts only "Y" or "N", as judged by Utils.isEqual; the same
                // check repeats for the next two fields.
                if(!Utils.isEqual(CAMERAROTATE,"Y") && !Utils.isEqual(CAMERAROTATE,"N") ) {
                    error.append("[拍照是否轉向(Y/N)]只能是Y或N !!\n");
                }

            }

            if(RxDataTool.isNullString(CNTRNOSHOWRVSNO) ){
                error.append("[合約列表顯示修復單號(Y/N)]不可空白!!\n");
            }else{
                if(!Utils.isEqual(CNTRNOSHOWRVSNO,"Y") && !Utils.isEqual(CNTRNOSHOWRVSNO,"N") ) {
                    error.append("[合約列表顯示修復單號(Y/N)]只能是Y或N !!\n");
                }

            }

            if(RxDataTool.isNullString(SAVEEXITMK) ){
                error.append("[存檔自動離開]不可空白!!\n");
            }else{
                if(!Utils.isEqual(SAVEEXITMK,"Y") && !Utils.isEqual(SAVEEXITMK,"N") ) {
                    error.append("[存檔自動離開]只能是Y或N !!\n");
                }

            }

            if(RxDataTool.isNullString(DELDATADAYS) ){ error.append("[已上傳資料保留天數]不可空白!!\n"); }
            else{
                // Retention days must be an integer from 7 to 60 inclusive, so "5" or "90" is
                // rejected.
                if(RxDataTool.isInteger(DELDATADAYS)  ){
                    temp_int = Integer.parseInt(DELDATADAYS);
                    if(temp_int < 7 || temp_int > 60  ){
                        error.append("[已上傳資料保留天數]必須在7~60之間!!\n");
                    }
                }else{
                    error.append("[已上傳資料保留天數]必須為正整數!!\n");
                }

            }


            // Any message stops the method before anything is saved, so invalid input never
            // reaches the preferences or the application object.
            if(!Utils.isNull(error.toString()))
            {
                RxToast.warning(error.toString(),  Toast.LENGTH_LONG);
                return;
            }

            // The account and password are not written to preferences; they live only in the
            // application object.
            prefs = getSharedPreferences("MOSVND", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();  //获取编辑器
            editor.putString("VNDNO", VNDNO);
            editor.putString("VNDNM", VNDNM);
            editor.putString("SERVERIP", HTTP_IP);
            editor.putString("UNIQUESERIALNUMBE", UNIQUESERIALNUMBE);
            editor.putString("CAMERAPIXEL", CAMERAPIXEL);
            editor.putString("SAVEEXITMK", SAVEEXITMK);
            editor.putString("DELDATADAYS", DELDATADAYS);
            editor.putString("CAMERAROTATE", CAMERAROTATE);
            editor.putString("CNTRNOSHOWRVSNO", CNTRNOSHOWRVSNO);


            // commit writes synchronously, so the settings are on disk before the data exchange
            // begins.
            editor.commit();

            // The input was already checked as an integer, and the stored pixel count is that
            // value times 10000; for example 150 becomes 1500000.
            if(RxDataTool.isInteger(CAMERAPIXEL)  ){
                temp_int = Integer.parseInt(CAMERAPIXEL);
                _AppApplication._CAMERA_PIXEL = temp_int*10000;
            }
            // Only the MD5 hash of the password reaches the application object; the plain text
            // stays in this local variable.
            PSWD=Utils.doMD5(PSWD);

            //儲存設定至 AppApplication
            _AppApplication._VNDNO = VNDNO ;
            _AppApplication._VNDNM = VNDNM ;
            _AppApplication._EMPID = EMPID ;
            _AppApplication._PSWD = PSWD ;
            _AppApplication._SAVEEXITMK = SAVEEXITMK ;
            _AppApplication._HTTP_IP = HTTP_IP ;
            _AppApplication._DELDATADAYS = DELDATADAYS ;
            _AppApplication._CAMERAROTATE = CAMERAROTATE ;
            _AppApplication._CNTRNOSHOWRVSNO = CNTRNOSHOWRVSNO ;

            // These values are set before Ws_systime is constructed, so they are already in place
            // when the exchange begins.
            _AppApplication._DATAEXCHANGE_TO_ACTIVITY  = true;
            _AppApplication._PRE_ACTIVITY_NAME = "" ;
            //資料交換- 呼叫ws_systime同步資料類別 進行資料的交換
            new Ws_systime(this, this, InitActivity.class);


            }catch (Exception e){

            // Any exception during validation, saving or starting the exchange ends up in this
            // toast.
            RxToast.error("UI錯誤(UI_E_999)：" + e.getMessage().toString());
        }
    }
    //Exit按鈕
    class onclick_btnExit implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the same double-click guard as the OK button.
            if (ButtonUtils.isFastDoubleClick(1)) {
                return;
            }
            Intent intent = new Intent();
            // An empty login employee id means no one is logged in, so the user goes to the login
            // screen instead of the main one.
            if(!_AppApplication._LOGIN_EMPID.equalsIgnoreCase("")){
                intent.setClass(SettingActivity.this, MainActivity.class);
            }else{
                intent.setClass(SettingActivity.this, LoginActivity.class);
            }
            // With CLEAR_TOP, an existing instance of the target in the back stack is brought
            // forward and the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 設定不重新產生新的
            startActivity(intent);
            finish();
        }
    }
    //確認按鈕事件
    class onclick_BtnOK implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Validation, saving and the exchange all run in BtnOK.
            BtnOK();
        }
    }

    //返回鍵 - 回到首頁或登入頁
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key behaves like Exit, but the event is still passed on to the superclass
        // afterward.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent();
            if(!_AppApplication._LOGIN_EMPID.equalsIgnoreCase("")){
                intent.setClass(SettingActivity.this, MainActivity.class);
            }else{
                intent.setClass(SettingActivity.this, LoginActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 設定不重新產生新的
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns an empty string when the last sync is recent enough, when the check switch is off or
     * when any error occurs, and returns a warning message otherwise.
     */
    private String checkSysTime(){
        Cursor rs_Tmp;
        Date date1 ;
        Date date2 ;
        String result = "";
        try{
            String vSql = "SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='SYSTIME' " ;
            rs_Tmp = _AppApplication._databse.getCursorBySql(vSql);
            String sysTime = "";
            // If several rows match, the last one wins; if none match, sysTime stays empty.
            while(rs_Tmp.moveToNext()){
                // 因數值為 BLOB(轉換為byte) 格式需再轉換成 UTF8 字串
                if(rs_Tmp.getBlob(rs_Tmp.getColumnIndex("SETID")) == null){ // 如果欄位是 null 則設置空值
                    sysTime = "";
                }else{
                    // SETID is stored as a BLOB, so its bytes are decoded as UTF-8 and trimmed
                    // before parsing.
                    sysTime = new String(rs_Tmp.getBlob(rs_Tmp.getColumnIndex("SETID")), "UTF8").trim();
                }
                _AppApplication._SYSTIME = sysTime;
            }
            if(rs_Tmp!=null) {
                rs_Tmp.close();
            }

            date1 = Utils.stringToDate(sysTime, "yyyy-MM-dd HH:mm:ss");

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();

            // The cutoff is the current time minus _CHECK_TIME_HOUR hours; with 24, date2 is
            // exactly one day earlier than now.
            c.add(Calendar.HOUR, _AppApplication._CHECK_TIME_HOUR * -1);
            date2 = c.getTime();

            DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String temp_date1_Str = dateformat.format(date1);
            String temp_date2_Str = dateformat.format(date2);
            if(_AppApplication._TEST_SWITCH_CHECK_SYSTIME){
                // Both dates use the same fixed-width pattern, so comparing the strings orders
                // them by time; a cutoff later than the last sync means the sync is too old.
                if(temp_date2_Str.compareTo(temp_date1_Str) > 0){
                    result = "距上次資料同步時間已超過" + _AppApplication._CHECK_TIME_HOUR + "個小時，請將設備連上網路後重新開啟 廠商 APP !!";
                }
            }
        }catch(Exception e){

        }

        return result;
    }

}
