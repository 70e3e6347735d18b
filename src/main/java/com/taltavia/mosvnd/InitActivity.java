/*
 * Startup screen: initApp ties this activity to the shared AppApplication, opens the database once
 * and copies saved preferences into the application's fields. 500 ms later, toActivity creates the
 * photo, PDF and APK folders and routes the user to SettingActivity or LoginActivity. The
 * AppApplication fields are the shared state: initApp must set _databse and getSetting must fill
 * _VNDNO before toActivity reads them, and onCreate's order plus the delay ensures this. The exit
 * button opens a confirmation dialog that can end the process, and a permission flow closes this
 * activity when PermissionsActivity reports denial.
 */
package com.taltavia.mosvnd;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.AppInitSetting;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.PermissionsActivity;
import com.tamsiree.rxui.view.dialog.RxDialogSureCancel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/**
 * @ClassName InitActivity
 * @Description 初始化
 */



public class InitActivity extends AppCompatActivity
{

    /**
     * Request code passed to PermissionsActivity and checked again in onActivityResult to
     * recognise its result.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Joined to the package name to form the URI of this app's system details page in
     * startAppSettings.
     */
    private static final String PACKAGE_URL_SCHEME = "package:";
    public AppApplication _AppApplication; //貫穿全域的class, 儲存Database, 系統變數

    private AppInitSetting _AppInitSetting; //系統初始化
    private SharedPreferences prefs; //儲存系統變數

    //===============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        // initApp runs synchronously here, so the application object, its database and the
        // preference fields are set before the delayed toActivity uses them.
        initApp();

        ((Button) findViewById(R.id.btnExit)).setOnClickListener(new onclick_BtnExit());
        ((Button) findViewById(R.id.btnPermission)).setOnClickListener(new onclick_BtnPermission());

        // The Handler is created on the main thread, so toActivity later runs on the UI thread and
        // can start activities.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                toActivity();
            }
        }, 500); //延遲500毫秒後執行toActivity
    }

    /**
     * Resolves storage folders into _AppApplication and then leaves this screen; both branches
     * start the next activity and finish this one.
     */
    private void toActivity()
    {
        String SDPATH = getSDCARDPath();

        File filePhoto = new File(new File(SDPATH,"MOSVND"),"CameraPicture");
        _AppApplication._PHOTO_PATH = filePhoto.getAbsolutePath();
        // Photos go under the detected card path only when it is writable; otherwise the same
        // MOSVND/CameraPicture subfolder is placed on the primary external storage.
        if(new File(SDPATH).canWrite())
        {

            File directoryPhoto = new File(_AppApplication._PHOTO_PATH);
            // mkdirs also creates the missing MOSVND parent; an existing folder is left as it is.
            if (!directoryPhoto.exists())
                directoryPhoto.mkdirs();
        }
        else
        {
            filePhoto = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"MOSVND"),"CameraPicture");
            _AppApplication._PHOTO_PATH = filePhoto.getAbsolutePath();

            File directoryPhoto = new File(_AppApplication._PHOTO_PATH);
            if (!directoryPhoto.exists())
                directoryPhoto.mkdirs();
        }

        // Unlike photos, the PDF and APK folders always sit on the primary external storage, with
        // no writability check.
        File filePdf = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"MOSVND"),"PDF");
        _AppApplication._PDF_PATH = filePdf.getAbsolutePath();
        File directoryPdf = new File(_AppApplication._PDF_PATH);
        if (!directoryPdf.exists())
            directoryPdf.mkdirs();

        File fileApk = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"MOSVND"),"APK");
        _AppApplication._APK_PATH = fileApk.getAbsolutePath();
        File directoryApk = new File(_AppApplication._APK_PATH);
        if (!directoryApk.exists())
            directoryApk.mkdirs();

		// An empty vendor number or no row in TXD000AMU11 sends the user to SettingActivity; only
		// when both are present does LoginActivity open. CLEAR_TOP plus finish keeps this screen
		// out of the back stack.
		if (_AppApplication._VNDNO.equalsIgnoreCase("") || !checkAMU1Data()) {
            Intent intent = new Intent();
            intent.setClass(InitActivity.this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(InitActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
    }
    /**
     * The sure button, labelled to continue, only dismisses the dialog. The cancel button,
     * labelled to leave, dismisses it, finishes the activity and kills the whole process.
     */
    private void ExitDialog()
    {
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
                InitActivity.this.finish();
                // Killing the process also drops the in-memory AppApplication state and its
                // database object.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        rxDialogSureCancel.show();
    }
    /**
     * The null checks make repeat calls reuse the existing application object and database instead
     * of creating another DBInit.
     */
    public void initApp()
    {
        //app application
        if(_AppApplication == null)
            _AppApplication = (AppApplication) getApplication();

        //database
        if(_AppApplication._databse == null)
            _AppApplication._databse = new DBInit(this);

        // Requires a theme with an action bar, since getSupportActionBar returns null otherwise.
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        // If the AppInitSetting constructor fails, a long toast shows the title plus the exception
        // text, and startup continues.
        try
        {
            _AppInitSetting = new AppInitSetting(this, _AppApplication);
        }
        catch (Exception e)
        {
            Toast.makeText(InitActivity.this, this.getTitle()+ e.toString(), Toast.LENGTH_LONG).show();
        }

        //application setting
        getSetting();

        // Built again after getSetting, so this instance receives an _AppApplication that already
        // holds the preference values just loaded.
        try
        {
            _AppInitSetting = new AppInitSetting(this, _AppApplication);
        }
        catch (Exception e)
        {
            Toast.makeText(InitActivity.this, this.getTitle()+ e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the query yields at least one row, and LIMIT 1 keeps the result to a
     * single row. Any exception, such as a missing table or a null cursor, is swallowed and yields
     * false.
     */
    private boolean checkAMU1Data()
    {
        boolean bExist = false;
        try
        {
            Cursor c = _AppApplication._databse.getCursorBySql("SELECT EMPID FROM TXD000AMU11 LIMIT 1");

            while (c.moveToNext())
                bExist = true;

            if (c != null)
                c.close();
        }
        catch (Exception e)
        {}

        return bExist;
    }

    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Launches PermissionsActivity for the PERMISSIONS list; its result arrives in
     * onActivityResult under REQUEST_CODE.
     */
    private void startPermissionsActivity()
    {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a denial for this request code closes the screen; any other result leaves it open.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        }
    }

    /**
     *
     * @param strTime
     *            要转换的String类型的时间
     * @param formatType
     *            时间格式
     *            strTime的时间格式和formatType的时间格式必须相同
     * @throws ParseException
     *             转换异常
     */
    public static Date stringToDate(String strTime, String formatType)
            throws ParseException
    {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        // Text that does not match formatType from its start throws ParseException.
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        return formatter.parse(strTime);
    }


    // 启动应用的设置
    private void startAppSettings() {
        // Opens the system details page for this package, where the user can grant permissions by
        // hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }

    //===============================================================================================
    private void getSetting()
    {
        // Private preferences file "MOSVND"; each missing key falls back to the default written
        // beside it.
        prefs = getSharedPreferences("MOSVND", MODE_PRIVATE);
        String HTTP_IP = prefs.getString("SERVERIP",_AppApplication._DEF_SERVERIP);
        String VNDNO = prefs.getString("VNDNO","12345678");
        String VNDNM = prefs.getString("VNDNM","測試廠商");
        String CAMERA_PIXEL = prefs.getString("CAMERAPIXEL","120");
        String SAVEEXITMK = prefs.getString("SAVEEXITMK","Y");
        String DELDATADAYS = prefs.getString("DELDATADAYS","30");
        String CAMERAROTATE = prefs.getString("CAMERAROTATE","N");
        String CNTRNOSHOWRVSNO = prefs.getString("CNTRNOSHOWRVSNO","N");

        _AppApplication._VNDNO = VNDNO;
        _AppApplication._VNDNM = VNDNM;
        _AppApplication._HTTP_IP = HTTP_IP;
        // The stored count is multiplied by 10000, so the default "120" becomes 1,200,000. A
        // non-numeric stored value throws NumberFormatException, which nothing on this call path
        // catches.
        _AppApplication._CAMERA_PIXEL = Integer.parseInt(CAMERA_PIXEL) * 10000;
        _AppApplication._SAVEEXITMK = SAVEEXITMK;
        _AppApplication._DELDATADAYS = DELDATADAYS;
        _AppApplication._CAMERAROTATE = CAMERAROTATE;
        _AppApplication._CNTRNOSHOWRVSNO = CNTRNOSHOWRVSNO;
        //首次執行時建立捷徑圖示
        if(prefs.getString("IS_FIRST", "TRUE").equalsIgnoreCase("TRUE"))
        {
            addShortcut();
            // commit writes synchronously, so IS_FIRST is saved as FALSE before returning, and the
            // shortcut is not requested again on later starts.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("IS_FIRST", "FALSE");
            editor.commit();
        }
    }

    class onclick_BtnExit implements View.OnClickListener
    {
        public void onClick(View v)
        {
            ExitDialog();
        }//public void onClick
    }

    class onclick_BtnPermission implements View.OnClickListener
    {
        public void onClick(View v)
        {
        }//public void onClick
    }

    /**
     * Asks the launcher, by broadcast, to add a home-screen icon that starts this activity with
     * ACTION_MAIN. Setting "duplicate" to false requests that no second icon be made.
     */
    private void addShortcut()
    {
        Intent shortcut = new Intent(this, InitActivity.class);
        shortcut.setAction(Intent.ACTION_MAIN);

        Intent installShortcut = new Intent();
        installShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);

        // 捷徑名稱
        installShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // 快捷方式的圖示
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_app_icon);
        installShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        //是否允許重覆建立
        installShortcut.putExtra("duplicate", false);
        installShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // 廣播通知桌面建立捷徑
        getApplicationContext().sendBroadcast(installShortcut);
    }

    //================================================================================================
    private String getSDCARDPath() {
        // Scans /proc/mounts line by line and returns the mount point (the second space-separated
        // field) of the first line whose device starts with /dev/block/vold/. For example,
        // "/dev/block/vold/x /mnt/ext vfat rw 0 0" returns "/mnt/ext". With no such line, no file,
        // or any exception, the primary external storage path is returned.
        try {
            File file = new File("/proc/mounts");
            if (file.exists()) {
                try (Scanner scanner = new Scanner(file)) {
                    while (scanner.hasNext()) {
                        String strMounts = scanner.nextLine();
                        if (strMounts.startsWith("/dev/block/vold/"))
                            return strMounts.split(" ")[1];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Environment.getExternalStorageDirectory().getPath();
        }

        return Environment.getExternalStorageDirectory().getPath();
    }

}
