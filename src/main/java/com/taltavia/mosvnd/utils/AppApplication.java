/*
 * Application subclass that keeps app-wide state as public fields, read and written directly by
 * screens and helpers. The fields hold server address pieces, login identity and token, the
 * currently selected records, display limits, storage paths and settings. The user-data sync, for
 * example, reads _VNDNO, _EMPID and _PSWD, writes _LOGIN_TOKEN, and picks its next screen from
 * _PRE_ACTIVITY_NAME and _LOGIN_EMPID. Android creates one Application per process, so these
 * values act as process-wide state that lasts until the process ends. The helper methods cover
 * network checks, file reading, dp-to-pixel conversion, list height sizing, sounds through one
 * shared MediaPlayer and a clock check against _SYSTIME.
 */
package com.taltavia.mosvnd.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taltavia.mosvnd.vo.TXD000NAA11Vo;
import com.tamsiree.rxkit.RxTool;
import com.tamsiree.rxkit.view.RxToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 自定義全域變數
 */

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initializes the toolkit with this application before any screen runs, since its toast
        // helpers are used here and in the sync.
        RxTool.init(this);
        Resources res = super.getResources();
        // A default Configuration has fontScale 1, so applying it makes text size ignore the
        // user's system font-size setting.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The database name and version are static, so they can be read without the application
     * instance.
     */
    public static String DATABASE_NAME = "mosvnd";
    public static int DATABASE_VERSION = 1;
    /**
     * The three stage names pair by position with the codes A, B and C declared below.
     */
    public static String _current_RVSNO_KDCLASSNM_A = "施工前";
    public static String _current_RVSNO_KDCLASSNM_B = "施工中";
    public static String _current_RVSNO_KDCLASSNM_C = "施工後";
    public static String _current_RVSNO_KDCLASS_A = "A";
    public static String _current_RVSNO_KDCLASS_B = "B";
    public static String _current_RVSNO_KDCLASS_C = "C";
    public Bundle _CAMERA_BUNDLE;
    /**
     * Ws_userdata calls getWritableDatabase on this, so it must be assigned before any user sync
     * starts.
     */
    public DBInit _databse;
    /**
     * The sync URL is built from _DEF_SERVER_PROTOCOL, _HTTP_IP and _DEF_CONTEXT_PATH, so _HTTP_IP
     * rather than _DEF_SERVERIP decides which host is called.
     */
    public String _DEF_SERVER_PROTOCOL = "https://";
    public String _DEF_SERVERIP = "server.example";             //正式機
    public String _DEF_CONTEXT_PATH = "";
    public boolean _TEST_SWITCH_CHECK_SYSTIME = false;          //true=檢查系統時間、false=不檢查系統時間
    public String _LOGINDEVICE = "COMMON";
    public int _CHECK_TIME_HOUR = 24;                           //期限(小時)
    public int _CAMERA_PIXEL_WIDTH = 1024;                       //照片縮圖寬度
    public int _CAMERA_PIXEL_HEIGHT = 768;                       //照片縮圖高度
    public double _PICTURE_FILE_SIZE = 2;                      //(原始)照片檔案大小
    public String _HTTP_IP = "";
    public String _UNIQUE_SERIAL_NUMBE = "";                   //該支手機udid序號
    public String _FACE_DETECT_BASE64 = "";
    public String _FACE_DETECT_RETURN_ID = "";                       //人臉功能回傳的ID
    /**
     * The pause window is held as text in "yyyy-MM-dd HH:mm:ss" form, where string order matches
     * time order.
     */
    public String _APP_STOP_BEGIN = "2022-07-18 09:00:00";         //暫停作業開始時間
    public String _APP_STOP_END = "2022-07-18 11:59:59";           //暫停作業結束時間
    public String _APP_STOP_MSG = "";                              //暫停作業原因

    //===========================================================================
    //載入帳號資訊
    public String _VNDNO = "";                                      //登入-供應商
    public String _VNDNM = "";
    /**
     * Besides being sent to the server, _EMPID picks which synced row receives the login token,
     * compared case-insensitively.
     */
    public String _EMPID = "";                                      //登入-人員
    public String _PSWD = "";                                       //登入-密碼
    public String _LOGIN_VNDNO = "";
    public String _LOGIN_VNDNM = "";
    public String _CO = "";                                         //登入-協議廠(多廠共用帳號)
    public String _DIV = "";                                        //登入-單位(多廠共用帳號)
    public String _PLD = "";                                        //登入-儲區(多廠共用帳號)
    public String _SECTC = "";                                      //登入-組代號(多廠共用帳號)
    public String _CHANGE_SECTC = "N";                              //預設不可切換
    public String _LOGIN_CO = "";                                         //上次登入-ERP廠
    public String _LOGIN_SECTC = "";                                      //上次登入-ERP-單位
    /**
     * After a sync with no previous screen set, a non-empty value leads to MainActivity and an
     * empty one to InitActivity.
     */
    public String _LOGIN_EMPID = "";                                      //上次登入-ERP人員
    public String _LOGIN_NM = "";                                      //上次登入-姓名
    public boolean _LOGIN_USE_CARD = false;                           //是否使用感應卡
    /**
     * Each successful user sync overwrites this token.
     */
    public String _LOGIN_TOKEN = "";                                 //上次登入後產生token

    //===========================================================================
    //給主功能畫面-查詢用
    public String _current_RVSNO_CO = "";                           //維修單廠別
    public String _current_RVSNO_PMFCT = "";                           //維修單廠別
    public String _current_RVSNO = "";                             //當前維修單
    public String _current_RVSNO_COEFMK = "";                      //是否已驗收
    /**
     * The index starts at -1, which is outside any valid list position.
     */
    public int _current_RVSNO_Index = -1;

    public String _current_EGCO = "";                              //當前工程案
    public String _current_EGNO = "";                              //當前工程案
    public String _current_EGNM = "";                              //當前工程案名稱
    public int _current_EGNO_Index = -1;

    public String _current_CNTRCO = "";                             //當前請購單
    public String _current_CNTRNO = "";                             //當前請購單
    public String _current_CNTRNONM = "";                             //當前請購單名稱
    public int _current_CNTRNO_Index = -1;

    public String _current_RDFRMNO = "";                              //當前點檢表
    public String _current_RDFRMNM = "";                              //當前點檢表名稱
    public String _current_SORT = "";                              //當前點檢表群組
    public String _current_IT = "";                              //當前點檢表細項

    public TXD000NAA11Vo _current_TXD000NAA11Vo = null;          //傳遞集瀏物件
    public HashMap<String,Object> _current_RVCOEF_CHKLIST = null;          //傳遞集瀏物件

    public String _current_RVSNO_EQNO = "";                          //設備編號
    public String _current_RVSNO_EQNM = "";                          //設備名稱
    public String _current_RVSNO_MTNO = "";                          //廠商編號
    public String _current_RVSNO_MTNM = "";                          //廠商名稱
    public String _current_RVSNO_UN = "";                            //部門
    public String _current_RVSNO_KDCLASS = "";                       //分類碼

    public String _current_ID = "";                                //最近一次作業編號(自增編號-流水號)
    public String _current_MA011_ID = "";
    public String _current_MA011_CO = "";
    public String _current_MA011_PMFCT = "";
    public boolean _current_RVSNO_NEW_ID_FLAG = false;
    public String _current_FILENAME = "";

    public String _current_PICKD = "";                            //資料類型
    /**
     * The two constants are the values _current_PICKD is compared against.
     */
    public String _current_PICKD_A = "A";                            //資料類型
    public String _current_PICKD_B = "B";                            //資料類型

    //================================================================
    //給主功能列表畫面-查詢用
    public String _ENTRY_FLAG = "";
    /**
     * _ENTRY_FLAG holds one of these five mode strings.
     */
    public String _ENTRY_FLAG_ADD = "ADD";
    public String _ENTRY_FLAG_EDIT = "EDIT";
    public String _ENTRY_FLAG_VIEW = "VIEW";
    public String _ENTRY_FLAG_DEL = "DEL";
    public String _ENTRY_FLAG_REUPLOAD = "REUPLOAD";

    //================================================================
    //畫面上只顯示100字，顯示詳情時顯示全部字

    public int _SHOWWORDS_MAINREMCFCTAFIT = 100;               //本維修單調整問題最多畫面顯示字數
    public int _SHOWWORDS_COMT = 100;                          //驗收意見或不合格說明最多畫面顯示字數
    public int _SHOWWORDS_MEMO = 50;                           //備述最多畫面顯示字數

    //================================================================
    //圖片路徑
    public String _PHOTO_PATH = "MOSVND/CameraPicture";
    public String _PDF_PATH = "MOSVND/PDF";
    public String _APK_PATH = "MOSVND";                                 //resource目錄(apk)

    //================================================================
    //設定值
    public String _SAVEEXITMK = "Y";                              //是否保留影像(Y:保留，N：不保留)
    /**
     * The day count is kept as text, so callers parse it before doing arithmetic.
     */
    public String _DELDATADAYS = "30";                             //雲端已同步點檢資料，幾天後自動清除
    /**
     * checkCurrentSysTime compares the device clock against this value, so it must keep the same
     * fixed-width date-time format.
     */
    public String _SYSTIME = "2019-01-01 00:00:00";
    public String _APPVER = "";                                  //APP版本
    public String _CAMERAROTATE = "N";                           //相機是否反向
    public String _CNTRNOSHOWRVSNO = "N";                        //請購單號是否可顯示維修單號

    public ArrayList<HashMap<String, Object>> _list_in_data_NA011 = null;

    public String _SearchKey = "";

    public String _CREDATYM = "";                           //上次點檢申請時間(資料的等待期)

    public boolean _IMAGES_DES3_ENCRYPT = true;                  //圖片是否要加密

    public boolean _CAMERA_STOP_FLAG = false;                       //停止拍照標記
    public boolean _IS_SHOW_CAMERA_SUCCESS = false;
    public String _IMAGES_THUMBNAIL_NAME = "THUMBNAIL";            //主功能使用圖檔
    /**
     * The value is a total pixel count, about 1.2 million.
     */
    public int _CAMERA_PIXEL = 1200000;                                 //拍照照片像素
    public int _CAMERA_JPG_QUALITY = 100;                               //照片下載後品質 0~100
    public String _IMAGES_SHOW_FILENAME = "";

    /**
     * The user sync recognizes only "" and "DataExchangeActivity" here, compared
     * case-insensitively.
     */
    public String _PRE_ACTIVITY_NAME = "";                                            //前一個頁面
    public boolean _TASK_FINISH_FLAG_NAA11 = false;
    public boolean _TASK_FINISH_FLAG_NAA12 = false;
    public boolean _TASK_FINISH_FLAG_NAA13 = false;
    public boolean _TASK_FINISH_FLAG_NAA14 = false;
    public boolean _TASK_FINISH_FLAG_MAA72 = false;
    public int _UPLOAD_LIMIT_COUNT_PHOTO = 1;                               //上傳的照片數限制
    public int _UPLOAD_LIMIT_COUNT_TEXT = 10;                               //上傳的說明(MEMO)筆數
    public int _SCAN_CARD_COUNT_MAA4 = 0;                              //掃多少件要送出
    public ArrayList<HashMap<String, Object>> _LIST_CARD_MAA4 = null;  //修改完成後logid的暫存
    public boolean _FLAG_chkALL = true;
    public boolean _FLAG_chkNOTULMK = true;
    public boolean _FLAG_chkNOTCLSMK = true;
    public HashMap<String, Object> _ScheduleRecord = null;
    /**
     * All three play methods share this single player, so starting one sound stops whichever is
     * still playing.
     */
    public final MediaPlayer mediaplayer = new MediaPlayer();
    public boolean _DATAEXCHANGE_TO_ACTIVITY = false;
    //region 資料交換參數
    public String _FTP_HOST = "";
    public String _FTP_PORT = "";
    public String _FTP_USER = "";
    public String _FTP_USER2 = "";
    public String _FTP_PASSWORD = "";
    //endregion
    public String[] _DELETE_TYPE = {"PD470"};

    //===============================================================================================
    public void init() {
    }

    //===============================================================================================
    public void clearLoginInfo() {
        // clearLoginInfo and logout both delegate to init, so their resetting behaviour is
        // whatever init does.
        init();
    }
    //===============================================================================================
    public void logout() {
        init();
    }

    //===============================================================================================

    public String getSDPath() {
        // When external storage isn't mounted this returns "", not null, so callers get an empty
        // path instead of a crash.
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir == null ? "" : sdDir.toString();
    }

    //===============================================================================================
    public boolean chkStatus(Context context) {
        // Returns true only when an active network exists and is both available and connected. Any
        // exception, such as a missing permission, counts as offline.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                if (info.isAvailable()) {//網路有接
                    if (info.isConnected()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    //===============================================================================================
    public String getFileCont(String filePath) {
        // The file is read in 40960-byte chunks and decoded as UTF-8. A missing file or a read
        // error returns "", the same as an empty file.
        try (
                InputStream inputStream = new FileInputStream(filePath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[40960];
            int read = 0;
            while ((read = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }
            return new String(baos.toByteArray(), "UTF8");
        } catch (IOException ex) {
            return "";
        }
    }


    //===============================================================================================
    //將dp單位 轉成 Pixel
    public int Dp2Px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 25 dp at density 2.625 gives
        // 65.625 + 0.5 = 66.125, so the result is 66.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    //===============================================================================================
    public void setListViewHeightBasedOnChildren(ListView listView, int maxHeight) {

        // Height is estimated as a fixed 25 dp per row plus the divider, without measuring rows.
        // maxHeight acts as a pixel height cap, with 0 meaning none, and the last row may pass it.
        // At density 2 with a 1 px divider each row adds 51, so a cap of 200 stops after 4 rows at
        // 204.
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there is nothing to count, so the layout is left untouched.
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += Dp2Px(this.getApplicationContext(), 25);
            totalHeight += listView.getDividerHeight();
            if (maxHeight == 0)
                continue;
            if (totalHeight >= maxHeight)
                break;
        }

        // getLayoutParams is null until the list has been added to a parent, so this must run
        // after the view is in a layout.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    //===============================================================================================
    public void setListViewHeightBasedOnChildren(ListView listView, int maxHeight, int DpSize) {

        // Same sizing as the 25 dp version, with the row height in DpSize. At density 1.5, a 2 px
        // divider and DpSize 40, each row adds 62. A cap of 150 stops after 3 rows at 186, and a
        // cap of 0 sums every row.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += Dp2Px(this.getApplicationContext(), DpSize);
            totalHeight += listView.getDividerHeight();
            if (maxHeight == 0)
                continue;
            if (totalHeight >= maxHeight)
                break;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    //===============================================================================================
    public boolean canDeleteIamges() {
        // Always returns true, so callers are allowed to delete images.
        boolean _IS_NEED_RETURN = true;

        return _IS_NEED_RETURN;
    }



    //===============================================================================================

    public void playSaveSound() {
        // A playing sound is stopped first. reset then returns the player to its idle state, which
        // setDataSource requires even after a normal finish.
        if (mediaplayer.isPlaying()) {
            mediaplayer.stop();
        }
        try {
            mediaplayer.reset();
            try (AssetFileDescriptor fileDecriptor = AppApplication.this.getAssets()
                    .openFd("save.mp3")) {
                // The descriptor points into the APK file, so the offset and length select only
                // this asset's bytes. The player keeps its own copy, so it is closed right after.
                mediaplayer.setDataSource(fileDecriptor.getFileDescriptor(), fileDecriptor.getStartOffset(), fileDecriptor.getLength());
            }
            // prepare blocks until the clip is ready. The IllegalStateException and IOException
            // branches only print, so a failed sound never reaches the caller.
            mediaplayer.prepare();
            mediaplayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays error.mp3 with the same stop, reset, load and start sequence as the save sound.
     */
    public void playErrorSound() {
        if (mediaplayer.isPlaying()) {
            mediaplayer.stop();
        }
        try {
            mediaplayer.reset();
            // openFd needs the asset stored uncompressed in the APK. Otherwise it throws, and the
            // IOException branch only prints the error.
            try (AssetFileDescriptor fileDecriptor = AppApplication.this.getAssets()
                    .openFd("error.mp3")) {
                mediaplayer.setDataSource(fileDecriptor.getFileDescriptor(), fileDecriptor.getStartOffset(), fileDecriptor.getLength());
            }
            mediaplayer.prepare();
            mediaplayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //===============================================================================================

    public void playCameraSound() {
        // Plays camera.mp3 with the same sequence. A shutter sound started while another clip
        // plays cuts that clip off.
        if (mediaplayer.isPlaying()) {
            mediaplayer.stop();
        }
        try {
            mediaplayer.reset();
            try (AssetFileDescriptor fileDecriptor = AppApplication.this.getAssets()
                    .openFd("camera.mp3")) {
                mediaplayer.setDataSource(fileDecriptor.getFileDescriptor(), fileDecriptor.getStartOffset(), fileDecriptor.getLength());
            }
            mediaplayer.prepare();
            mediaplayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //===============================================================================================
    /**
     * 檢查目前系統時間是否不早於最後一次資料同步時間
     *
     * @return true or false
     */
    public boolean checkCurrentSysTime() {
        // Both values are compared as text, which orders them by time only when both use the same
        // fixed-width format.
        String URdate = Utils.getSYSDateForCheck();
        // A positive result means _SYSTIME sorts later than the device time, so the clock is
        // behind the last sync and work is blocked. An equal time passes.
        if (_SYSTIME.compareToIgnoreCase(URdate) >= 1) {
            RxToast.error("目前系統時間小於最後一次資料同步時間\n" + _SYSTIME + "\n，無法進行作業，請更新目前時間。", Toast.LENGTH_LONG);
            return false;
        } else {
            return true;
        }
    }
}
