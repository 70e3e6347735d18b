/*
 * Main menu screen shown after login: it fills a header from the login data held in
 * AppApplication, opens the work-list screens and dialogs from its buttons, and runs start-up
 * checks. onCreate must call initApp first, because checkAPKVER and backupSQLite read the
 * app-version setting, the backup time and the update layout that initApp loads. The version check
 * and the backup both use the SYS settings rows in table TXD000SEPA1: APPVER decides whether the
 * update layout appears, and BACKUPTIME decides whether the database is exported again. The
 * password dialog's buttons share this activity's onClick with the menu buttons.
 */
package com.taltavia.mosvnd;

import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.dataexchange.DataExchangeActivity;
import com.taltavia.mosvnd.dataexchange.Ws_apkurl;
import com.taltavia.mosvnd.dataexchange.Ws_systime;
import com.taltavia.mosvnd.dataexchange.Ws_updateEmpdata;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.DBManager;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.CntrnoGroupListActivity;
import com.taltavia.mosvnd.wkmgt.NA016ListActivity;
import com.taltavia.mosvnd.wkmgt.NA017ListActivity;
import com.taltavia.mosvnd.wkmgt.RvsnoListActivity;
import com.tamsiree.rxkit.RxAppTool;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.view.RxToast;
import com.tamsiree.rxui.view.dialog.RxDialog;
import com.tamsiree.rxui.view.dialog.RxDialogSureCancel;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Application-wide state shared with the other screens: the database helper, the login fields,
	 * the version setting and paths.
	 */
	public AppApplication _AppApplication;

	//下面的標頭檔
	private TextView txtVNDNO;
	private TextView txtVNDNM;
	private TextView txtEMPID;
	private TextView txtNM;
	private TextView txtDATE;
	private TextView txtWEEK;
	private ImageButton imgBtn01;
	private ImageButton imgBtn02;
	private ImageButton imgBtn03;
	private ImageButton imgBtn04;
	private ImageView imgBtnCHANGEPWD;
	private ImageView imgBtnLOGOUT;
	private ImageView imgBtnINFO;
	private LinearLayout layDLAPK;
	private ImageButton imgBtn06;

	//ver說明
	private TextView txtVer;

	private RxDialog rxDialog_CHANGEPWD;
	private TextView txtEMPID_DIALOG, txtNM_DIALOG;
	private EditText editOLDPSWD_DIALOG, editNEWPSWD_DIALOG, editCFMPSWD_DIALOG;
	private Button btnOK_CHANGEPWD_DIALOG, btnEXIT_CHANGEPWD_DIALOG;
	
	//備份SQLite資料庫用途
	private String _BACKUP_TIME;   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Must run before the two checks below, since they use _APPVER, _BACKUP_TIME, layDLAPK and
		// _databse, which initApp sets.
		initApp();
		
		//檢查目前平板內的APK的VER是否與SQLite內的SEPA:APPVER相同,如果不同需要下載最新的APK來進行更新!!
		checkAPKVER() ;
		
		//備份SQLite資料庫檔案(app目前 24小時備份一次檔案)
		backupSQLite() ;

		// The boolean result is not used here; the same call gates imgBtn01 and imgBtn06 in
		// onClick.
		_AppApplication.checkCurrentSysTime() ;
	}
	
	public void initApp() {
		
		//SQLite資料庫用途
		if(_AppApplication == null){
			_AppApplication = (AppApplication) this.getApplication();
		}
		
		// The helper is created once and then reused from the Application by later screens.
		if (_AppApplication._databse == null) {
			_AppApplication._databse = new DBInit(this);
		}
		
		//取得app名稱
		getSupportActionBar().setTitle(this.getResources().getString(R.string.app_name));
		
		//檢查目前app的版本,作為資料更新使用
		Cursor _cursor ;
		
		//APPVER
		try {
			// Reset before the query, so a missing row or a failed query leaves the version empty.
			_AppApplication._APPVER = "" ;
			_cursor = _AppApplication._databse.getCursorBySql("SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='APPVER' ");
			// If several rows match, the last one read wins; a null SETID blob becomes an empty
			// string before trimming.
			while (_cursor.moveToNext())
			{	
				_AppApplication._APPVER = (_cursor.getBlob(_cursor.getColumnIndex("SETID")) == null ? "" : new String(_cursor.getBlob(_cursor.getColumnIndex("SETID")),"UTF8")).trim();
			}
			
	       if(_cursor != null){
	    	   _cursor.close();
	       }
		}catch (Exception e) { 
		}
		
		//備份時間
		try {
			_BACKUP_TIME = "" ;
			_cursor = _AppApplication._databse.getCursorBySql("SELECT SETID FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID='BACKUPTIME' ");
			while (_cursor.moveToNext())
			{	
				_BACKUP_TIME = (_cursor.getBlob(_cursor.getColumnIndex("SETID")) == null ? "" : new String(_cursor.getBlob(_cursor.getColumnIndex("SETID")),"UTF8")).trim();
			}
			
	       if(_cursor != null){
	    	   _cursor.close();
	       }
		}catch (Exception e) { 
			// Any failure counts as having no backup time, which makes backupSQLite insert a new
			// row.
			_BACKUP_TIME = "" ;
		}
		
		//取得Main Activity畫面上的標頭檔資訊
		//廠商代碼
		//廠商名稱
		//使用者代碼
		//使用者名稱
		//目前日期
		//目前星期
		txtVNDNO = findViewById(R.id.txtVNDNO) ;
		txtVNDNM = findViewById(R.id.txtVNDNM) ;
		txtEMPID = findViewById(R.id.txtEMPID) ;
		txtNM = findViewById(R.id.txtNM) ;
		txtDATE = findViewById(R.id.txtDATE) ;
		txtWEEK = findViewById(R.id.txtWEEK) ;
		
		txtVNDNO.setText(_AppApplication._LOGIN_VNDNO);
		txtVNDNM.setText(_AppApplication._LOGIN_VNDNM);
		txtEMPID.setText(_AppApplication._LOGIN_EMPID);
		txtNM.setText(_AppApplication._LOGIN_NM);
		txtDATE.setText(Utils.getMMdd());
		txtWEEK.setText(Utils.getDateToWeek());
			
		//主畫面的各個功能
		imgBtn01 = this.findViewById(R.id.imgBtn01);
		imgBtn01.setOnClickListener(this);
		
		imgBtn02 = this.findViewById(R.id.imgBtn02);
		imgBtn02.setOnClickListener(this);
	
		imgBtn03 = this.findViewById(R.id.imgBtn03);
		imgBtn03.setOnClickListener(this);
	
		imgBtn04 = this.findViewById(R.id.imgBtn04);
		imgBtn04.setOnClickListener(this);
		
		//修改密碼
		imgBtnCHANGEPWD = this.findViewById(R.id.imgBtnCHANGEPWD);
		imgBtnCHANGEPWD.setOnClickListener(this);
		
		//登出
		imgBtnLOGOUT = this.findViewById(R.id.imgBtnLOGOUT);
		imgBtnLOGOUT.setOnClickListener(this);
		
		//PDF說明書按鈕
		imgBtnINFO = this.findViewById(R.id.imgBtnINFO);
		imgBtnINFO.setOnClickListener(this);
		
		//下載APK程式更新按鈕(linnerlay方式)
		layDLAPK = this.findViewById(R.id.layDLAPK) ;
		layDLAPK.setOnClickListener(this);
    	
    	txtVer = this.findViewById(R.id.txtVer);
    	txtVer.setText("ver:"+RxAppTool.getAppVersionName(this));
    	
		imgBtn06 = this.findViewById(R.id.imgBtn06);
		imgBtn06.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		//防止快速連點
		if (ButtonUtils.isFastDoubleClick(1)) {
			return;
		}
		
		// Each branch compares the view by identity, so a click runs only the one branch for its
		// view.
		if ( v == imgBtn01 ) {
			// Opening this list waits on checkCurrentSysTime returning true; imgBtn03 and imgBtn04
			// open their lists with no such check.
			if ( _AppApplication.checkCurrentSysTime() ) {
				Intent _NEXT_INTENT = new Intent();
				_NEXT_INTENT.setClass(MainActivity.this, CntrnoGroupListActivity.class);
				_NEXT_INTENT.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				startActivity(_NEXT_INTENT);
				// Finishing here, together with CLEAR_TOP, keeps the main screen off the back
				// stack while the list screen runs.
				finish() ;
			}
		}
		if ( v == imgBtn02 ) {
			createDataExchangeDialog();
		}
		if ( v == imgBtn03 ) {
			Intent _NEXT_INTENT = new Intent();
			_NEXT_INTENT.setClass(MainActivity.this, NA016ListActivity.class);
			_NEXT_INTENT.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(_NEXT_INTENT);
			finish() ;
		}
		if ( v == imgBtn04 ) {
			Intent _NEXT_INTENT = new Intent();
			_NEXT_INTENT.setClass(MainActivity.this, NA017ListActivity.class);
			_NEXT_INTENT.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(_NEXT_INTENT);
			finish() ;
		}
		if ( v == imgBtnCHANGEPWD ) {
			createChangePWDDialog();
		}
		if ( v == imgBtnLOGOUT ) {
			ExitDialog();
		}

		//下載APK程式更新按鈕
		if ( v == layDLAPK ) {
			new Ws_apkurl(MainActivity.this, MainActivity.this,MainActivity.class);
		}
		
		if ( v == imgBtnINFO ) {
			readInfoPDF();
		}

		// The dialog closes only when runChangePWD returns true; after a failed check it stays
		// open with the entered text.
		if ( v == btnOK_CHANGEPWD_DIALOG ) {
			if ( this.runChangePWD() == true ) {
				rxDialog_CHANGEPWD.dismiss();
			}
		}
		if ( v == btnEXIT_CHANGEPWD_DIALOG ) {
			rxDialog_CHANGEPWD.dismiss();
		}
		
		if ( v == imgBtn06 ) {
			if ( _AppApplication.checkCurrentSysTime() ) {
				Intent _NEXT_INTENT = new Intent();
				_NEXT_INTENT.setClass(MainActivity.this, RvsnoListActivity.class);
				_NEXT_INTENT.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(_NEXT_INTENT);
				finish() ;
			}
		}
		

	}
	
	private void createDataExchangeDialog() {
		try {
			// Stores this screen's name in shared state before handing over to Ws_systime, with
			// DataExchangeActivity as the target class.
			_AppApplication._PRE_ACTIVITY_NAME = "MainActivity";
			new Ws_systime(MainActivity.this, MainActivity.this,DataExchangeActivity.class);
		} catch (Exception e) {
		}
		
	}

	//讀取PDF說明書
	private void readInfoPDF() {
		try {
			// Installs a VM policy built with no detection settings, so the file URI passed to the
			// viewer below is not flagged by StrictMode.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
	    	
	    	AssetManager am = getAssets();
			InputStream in =  am.open("operationdoc.pdf");	//需要讀取的檔案名稱
			File fileSD = new File(_AppApplication._PDF_PATH); 
			if (!fileSD.exists()) {
				fileSD.mkdirs();
			}
			// The bundled manual is copied again on every tap, overwriting the copy at the same
			// path, then opened from that copy.
			RxFileTool.copyFile(in, new File(_AppApplication._PDF_PATH+"/operationdoc.pdf"));
			Intent target = new Intent(Intent.ACTION_VIEW);
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	Uri uri = Uri.parse("file://"+_AppApplication._PDF_PATH+"/operationdoc.pdf");
			target.setDataAndType(uri, "application/pdf");
	    	startActivity(target);
		} catch (Exception e) {
			// Failures, including having no PDF viewer, only write to the debug log.
			Log.d("tt",e.getMessage());
		}
	}
	
	private void createChangePWDDialog() {
		
		LayoutInflater _LayoutInflater = LayoutInflater.from(this);
		View _VIEW = _LayoutInflater.inflate(R.layout.dialog_changepwd_entry, null);
		
		txtEMPID_DIALOG = _VIEW.findViewById(R.id.txtEMPID_DIALOG);
		txtEMPID_DIALOG.setText(_AppApplication._LOGIN_EMPID);
		
		txtNM_DIALOG = _VIEW.findViewById(R.id.txtNM_DIALOG);
		txtNM_DIALOG.setText(_AppApplication._LOGIN_NM);
		
		editOLDPSWD_DIALOG = _VIEW.findViewById(R.id.editOLDPSWD_DIALOG);
		editNEWPSWD_DIALOG = _VIEW.findViewById(R.id.editNEWPSWD_DIALOG);
		editCFMPSWD_DIALOG = _VIEW.findViewById(R.id.editCFMPSWD_DIALOG);
		
		btnOK_CHANGEPWD_DIALOG = _VIEW.findViewById(R.id.btnOK_CHANGEPWD_DIALOG);
		// The dialog buttons are handled in the shared onClick, which tells them apart by the
		// fields set here.
		btnOK_CHANGEPWD_DIALOG.setOnClickListener(this::onClick);
		
		btnEXIT_CHANGEPWD_DIALOG = _VIEW.findViewById(R.id.btnEXIT_CHANGEPWD_DIALOG);
		btnEXIT_CHANGEPWD_DIALOG.setOnClickListener(this::onClick);
		
		
		rxDialog_CHANGEPWD = new RxDialog(this);
		rxDialog_CHANGEPWD.setContentView(_VIEW);
		rxDialog_CHANGEPWD.show();
		
	}
	
	/**
	 * Returns true once the old password matches locally and the update request has been started;
	 * whether the web update itself succeeds is not known at this point.
	 */
	private boolean runChangePWD() {
		
		String _OLDPSWD = editOLDPSWD_DIALOG.getText().toString();
		String _NEWPSWD = editNEWPSWD_DIALOG.getText().toString();
		String _CFMPSWD = editCFMPSWD_DIALOG.getText().toString();
		
		if ( Utils.isNull(_OLDPSWD) || Utils.isNull(_NEWPSWD) || Utils.isNull(_CFMPSWD) ) { 

			RxToast.error("[舊密碼]、[新密碼]及[確認密碼]不可空白!!");
			return false ;
					
		}
		
		// The confirmation is compared in plain text; only the old and new passwords are hashed
		// below.
		if ( !Utils.isEqual(_NEWPSWD, _CFMPSWD) ) {
			RxToast.error("[新密碼]和[確認密碼]不一致，請確認!!");
			return false;
		}

		//先比對VNDNO、EMPID及OLD PASSWORD,再進行WEB WSDL SERVICE變更密碼作業

		//密碼改為MD5 ===
		_OLDPSWD = Utils.doMD5(_OLDPSWD) ;
		// The PSWD column is matched against the MD5 form, so stored passwords must already be
		// held in that form.
		_NEWPSWD = Utils.doMD5(_NEWPSWD);
		
		Cursor _cursor ;
		String _sql ;
		boolean _IS_EXIST = false ;
		
		//1.先比對VNDNO、EMPID及OLD PASSWORD
		_sql = "SELECT AMU11.EMPID, AMU11.NM, AMU11.TAGNO, AMU11.VNDNO FROM TXD000AMU11 AS AMU11 ";
		_sql = _sql + " WHERE VNDNO = ? AND EMPID = ? AND PSWD = ? ";

		_cursor = _AppApplication._databse.getWritableDatabase().rawQuery(_sql,
				new String[] { _AppApplication._LOGIN_VNDNO, _AppApplication._LOGIN_EMPID, _OLDPSWD });
		
		// Any matching row for this vendor, employee and hashed old password counts as a correct
		// old password.
		if (_cursor.getCount() > 0)
		{
			_IS_EXIST = true ;
		}
		if(_cursor != null){
			_cursor.close();
		}
		if ( !_IS_EXIST ) {
			RxToast.error("[舊密碼]輸入錯誤，請確認!!");
			return false;
		}
		
		// Gets the login keys and both hashed passwords; the confirmation value is not sent.
		new Ws_updateEmpdata(MainActivity.this, MainActivity.this,_AppApplication._LOGIN_VNDNO, _AppApplication._LOGIN_EMPID, _OLDPSWD, _NEWPSWD);
		
		return _IS_EXIST ;
	}
	
	private void checkAPKVER()
	{

		// The match ignores case; an empty _APPVER never equals a non-empty version name, so a
		// missing APPVER row also shows the update layout and the warning.
		if ( !_AppApplication._APPVER.equalsIgnoreCase( RxAppTool.getAppVersionName(this) ) ){
			layDLAPK.setVisibility(View.VISIBLE);
		
			String _MSG ;
			_MSG = "APP已有新版本 (" + _AppApplication._APPVER + ")。" + "\n\n";
			_MSG = _MSG + "請連接網路後，按下【程式更新】進行程式更新作業!!" + "\n\n";
			_MSG = _MSG + "【注意】不是最新版APP，無法進行資料同步!!" ;
			
			RxToast.error( _MSG );
		}
		else {
			// INVISIBLE keeps the layout's space in the screen while hiding the update button.
			layDLAPK.setVisibility(View.INVISIBLE);
		}
	}
	
	private void backupSQLite()
	{
		SQLiteDatabase db;
		db =_AppApplication._databse.getWritableDatabase() ;
		
		String _sql ;
		boolean _IS_BACKUP = true ;
		
		try {
			
			// An empty stamp takes the else branch, which inserts the row and leaves _IS_BACKUP
			// true, so a first run always backs up.
			if ( !_BACKUP_TIME.equalsIgnoreCase("")){
				Date myDate = Utils.stringToDate(_BACKUP_TIME,"yyyyMMdd HHmmss") ;

				//系統時間目前的時間
				Calendar curr = Calendar.getInstance();
				// Moving the clock back a day lets one comparison stand for now minus the stamp
				// being over 24 hours.
				curr.add ( Calendar.HOUR , -24 );              //減去24小時
				Date curr_date = curr.getTime();      
		       
				//備份時間,可調整為24HR以上就要重新備份1次
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");

				String backup_transDate = dateFormat.format(myDate);
				String curr_transDate = dateFormat.format(curr_date);

				//如果(系統時間-24HR)晚於備份時間則備份1次SQLite DB的檔案
				//要做24HR重複備份SQLite的檔案
				int result = curr_transDate.compareTo(backup_transDate);
				if (result <= 0) { 
					_IS_BACKUP = false ;
				} else {
					_IS_BACKUP = true ;
				}
				
			} else {
				//尚無備份時間,先新增一筆再進行備份
				try {
					_sql = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) ";
					_sql = _sql + "VALUES ( 'SYS', 'BACKUPTIME', 'BACKUPTIME', 'Y', '" +  Utils.getDate() + " "+ Utils.getTime3() + "', '', '', 'BATCH' );";
					   
					db.execSQL(_sql);
									 
				}catch (Exception e) { 
				}
				
			}
		}catch (Exception e) { 
			// A stamp that can't be parsed skips the backup for this start.
			_IS_BACKUP = false ;
		}
		
		if(_IS_BACKUP){
			
			try {
				// The stamp is written before exporting, so the next start measures its 24 hours
				// from this moment.
				_sql = "UPDATE TXD000SEPA1 SET SETID = '" + Utils.getDate() + " "+ Utils.getTime3() + "'";
				_sql = _sql + " WHERE MODID='SYS'" ; 
				_sql = _sql + " AND PARMID='BACKUPTIME'" + ";";
				   
				db.execSQL(_sql);
								 
			}catch (Exception e) { 
				}
			
			//创建数据库备份工具类对象
	        DBManager dbManager = new DBManager(this);
	        //调用导出数据库方法
	        dbManager.exportDatabse();
			
		} 
		
	}
	
	//关闭应用程序
	public void ExitDialog() {
		// The labels run against their usual roles: the "sure" side continues working and the
		// "cancel" side leaves.
		RxDialogSureCancel rxDialogSureCancel = new RxDialogSureCancel(this);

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
				//關閉APP
				MainActivity.this.finish();
				// Kills this process after finishing, so the app exits fully and not just this
				// screen.
				android.os.Process.killProcess(android.os.Process.myPid());  //獲取PID 
			}
		});
		rxDialogSureCancel.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the exit dialog instead of going to the super handler, so the screen is not
		// closed straight away.
		if ((keyCode == KeyEvent.KEYCODE_BACK )  && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			ExitDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
