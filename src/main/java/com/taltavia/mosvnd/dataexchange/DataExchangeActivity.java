/*
 * Data-exchange screen where the user enters a search key and/or an issue month in yyyyMM form,
 * which can be picked from a calendar, and passes them to Ws_na011data. On creation it restores
 * the previous search values from AppApplication and shows _list_in_data_NA011 when that list is
 * non-empty. Tapping an entry stores the chosen contract in AppApplication and opens
 * CntrnoRvsnoListActivity. The upload-all button asks for confirmation, clears four task flags and
 * constructs Ws_naa11data. Each creation also starts DEL_DataOverDaysTask, and search and upload
 * are disabled when the stored app version differs from the installed one.
 */
package com.taltavia.mosvnd.dataexchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.MainActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialAdapter;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.CntrnoRvsnoListActivity;
import com.tamsiree.rxkit.RxAppTool;
import com.tamsiree.rxkit.view.RxToast;
import com.tamsiree.rxui.view.dialog.RxDialogSureCancel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.HashMap;

public class DataExchangeActivity extends AppCompatActivity implements View.OnClickListener
		,DatePickerDialog.OnDateSetListener
		{
	private ListView _listView;
    private Button btnExit;
    private Button btnSearch;
    public AppApplication _AppApplication;
    private EditText editSearchKey;
    private EditText editCREDATYM;
	private Button btnUPLOADALL;
	private Button btnCALENDAR;
	private TextView txtERRMSG;
	private String _url;
									 	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_exchange);
        // Must run before any _AppApplication field is read, because it assigns _AppApplication
        // and creates the database helper if none exists.
        initApp();

	    editSearchKey = findViewById(R.id.editSearchKey);
		// The last search values are kept in AppApplication, so they reappear when this screen is
		// opened again.
		if (!Utils.isNull(_AppApplication._SearchKey)) {
			editSearchKey.setText(_AppApplication._SearchKey);
		}
		//開單月份
	    editCREDATYM= findViewById(R.id.editCREDATYM);
		if (!Utils.isNull(_AppApplication._CREDATYM)) {
			editCREDATYM.setText(_AppApplication._CREDATYM);
		}

		btnCALENDAR = findViewById(R.id.btnCALENDAR);
		btnCALENDAR.setOnClickListener(this);

		btnUPLOADALL = findViewById(R.id.btnUPLOADALL);
		btnUPLOADALL.setOnClickListener(this);

		btnExit = findViewById(R.id.btnExit);
		btnExit.setOnClickListener(this);
		txtERRMSG = findViewById(R.id.txtERRMSG);

		btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new onclick_BtnSearch());

		_listView = findViewById(R.id.listView);
	    _listView.setSelected(true);
		if (_AppApplication._list_in_data_NA011!= null && _AppApplication._list_in_data_NA011.size()>0) {
			_listView = findViewById(R.id.listView);
			// Keys and view ids are paired in order, e.g. "CNTRNO" fills txtCNTRNO; the click
			// handler also needs a CNTRCO entry in each map even though it is not displayed.
			SpecialAdapter adapter = new SpecialAdapter(
					DataExchangeActivity.this,
					_AppApplication._list_in_data_NA011,
					R.layout.list_item_cntrno_group,
					new String[] {"LBLCNTRNO","LBLRVSNOCNT","CNTRNO" ,"CNTRNONM","RVSNOCNT" },
					new int[] {R.id.lblCNTRNO,R.id.lblRVSNOCNT ,R.id.txtCNTRNO,R.id.txtCNTRNONM,R.id.txtRVSNOCNT });			
			_listView.setAdapter(adapter);
			//事件監聽
			_listView.setOnItemClickListener(new onItemClickListener());
			setListViewScroll();
		}

		// The comparison ignores case. On any mismatch, both actions are disabled and txtERRMSG is
		// shown.
		if (!(_AppApplication._APPVER.equalsIgnoreCase(RxAppTool.getAppVersionName(DataExchangeActivity.this)))) {
			btnSearch.setEnabled(false);
			btnUPLOADALL.setEnabled(false);
			txtERRMSG.setVisibility(View.VISIBLE);
		} else {
			btnSearch.setEnabled(true);
			btnUPLOADALL.setEnabled(true);
			txtERRMSG.setVisibility(View.GONE);
		}	
		//刪除超過保留天數的資料
		delDataOverDays();
    }
	//按鈕監聽
	@Override
	public void onClick(View v) {
		// A click that ButtonUtils.isFastDoubleClick(1) rejects is ignored.
		if (ButtonUtils.isFastDoubleClick(1)) {
			return;
		}
		//對話框
		if (v == btnUPLOADALL){
			RxDialogSureCancel rxDialogSureCancel = new RxDialogSureCancel(this);
			rxDialogSureCancel.setTitle("提示");
			rxDialogSureCancel.setSure("確認上傳");
			rxDialogSureCancel.setCancel("取消");
			rxDialogSureCancel.setContent("要將所有未上傳的資料及照片全部上傳嗎?");
			rxDialogSureCancel.getSureView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rxDialogSureCancel.cancel();
					// "%" requests every pending record; the dialog is cancelled first so it does
					// not stay open during the upload.
					runUpload("%");
				}
			});
			rxDialogSureCancel.getCancelView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rxDialogSureCancel.cancel();
				}
			});
			rxDialogSureCancel.show();			
		}
		if (v == btnCALENDAR){
			Calendar now = Calendar.getInstance();
			// The picker opens at today's date, and the chosen date arrives in onDateSet.
			DatePickerDialog dpd = DatePickerDialog.newInstance(
					DataExchangeActivity.this,
					now.get(Calendar.YEAR),
					now.get(Calendar.MONTH),
					now.get(Calendar.DAY_OF_MONTH)
			);
			dpd.show(getSupportFragmentManager(), "Datepickerdialog");			
		}	
		if (v == btnExit) {
			goActivity("");
		}	
	}	
	/**
     * 初始化APP
     * */
	public void initApp() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportActionBar().setTitle(getResources().getString(R.string.activity_name_dataexchange));
		if (_AppApplication == null) {
			_AppApplication = (AppApplication) getApplication();			
		}
		if (_AppApplication._databse == null) {
			_AppApplication._databse = new DBInit(this);
		}
	}
								
	/**
	 * When both inputs are empty, it shows a toast and returns without saving anything. Otherwise
	 * it stores both values before constructing Ws_na011data, so they are restored even if that
	 * call throws.
	 */
	public void getRPRRSSNList(String i_key,String i_CREDATYM) {
		//至少須輸入開單月份或單號
		if (i_key.equalsIgnoreCase("") && i_CREDATYM.equalsIgnoreCase("") ) {
			RxToast.error("開單月份及單號請擇一輸入，以減少同步時間!!");
			return;
		}
		_AppApplication._SearchKey = i_key;
		_AppApplication._CREDATYM = i_CREDATYM;
		try {
			new Ws_na011data(this, this, MainActivity.class ,i_CREDATYM, i_key);	 
		} catch (Exception e) {
			// The inner try only covers a failure of the first toast, falling back to a second
			// message.
			try {
				RxToast.error("資料下載失敗，請打開Wi-Fi或行動數據並進行連線(NET_E_002)");	
			} catch (Exception e2) {
				RxToast.error("請打開Wi-Fi或行動數據並進行連線(NET_E_001)");	
			}
        }	
	}

    /**
     * Only "%" overwrites _current_RVSNO; any other value leaves the current selection as it was.
     */
    private void runUpload(String i_RVSNO) {
		if (i_RVSNO.equalsIgnoreCase("%")) {
			_AppApplication._current_RVSNO = "%";
		}
		// All four finish flags are reset to false before Ws_naa11data is constructed.
		_AppApplication._TASK_FINISH_FLAG_NAA11 = false;
		_AppApplication._TASK_FINISH_FLAG_NAA12 = false;
		_AppApplication._TASK_FINISH_FLAG_NAA13 = false;		
		_AppApplication._TASK_FINISH_FLAG_NAA14 = false;
    	//啟動上傳
		new Ws_naa11data(this, this, DataExchangeActivity.class);	
    }
	
	/**
	 * Called on every onCreate, so old data is purged each time this screen opens; false is passed
	 * as the network-error flag.
	 */
	private void delDataOverDays() {
		DEL_DataOverDaysTask _DEL_DataOverDaysTask;
		try {
			_DEL_DataOverDaysTask = new DEL_DataOverDaysTask(this, this, false);
			_DEL_DataOverDaysTask.execute();	
		} catch (Exception e) {
			RxToast.error("資料下載失敗，請確認Wi-Fi 並進行連線(NET_E_002)");	
        }			
	}

    /**
     * Back on ACTION_DOWN goes to MainActivity, which finishes this screen; super is still called
     * for every key.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        //點選Android返回鍵 或 實體鍵盤
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                //回首頁
                goActivity("");
            }
        }
        return super.onKeyDown(keyCode, event);
    }							
	
	class onclick_BtnSearch implements View.OnClickListener {
		public void onClick(View v) {
			if (ButtonUtils.isFastDoubleClick(1)) {
				return;
			}
			getRPRRSSNList(editSearchKey.getText().toString(),editCREDATYM.getText().toString());	
		}		
	}

	//定位到_current_CNTRNO_Index
	public void setListViewScroll() {
		// A negative index means there is nothing to restore. The smooth scroll takes 800 ms, and
		// setSelection 900 ms later pins the exact row after the animation.
		if (_AppApplication._current_CNTRNO_Index>=0) { 
		    _listView.smoothScrollToPositionFromTop(_AppApplication._current_CNTRNO_Index, 0,800);
		    _listView.postDelayed(new Runnable() {
		    	@Override
	            public void run() {
		    		_listView.setSelection(_AppApplication._current_CNTRNO_Index);
	            }
		    }, 900);
		}
    }
	//月曆轉日期
	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		String years = "" + year;
		// monthOfYear is zero-based; 8 becomes "9", which is padded to "09", giving the year
		// followed by 09.
		String months = "" + (monthOfYear+1);
		if ((monthOfYear+1)<10) months = "0" + months;
		((EditText) findViewById(R.id.editCREDATYM)).setText(years + months);
	}							


	class onItemClickListener implements AdapterView.OnItemClickListener {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	// Relies on the list adapter being a SimpleAdapter and on each row map holding CNTRCO,
	    	// CNTRNO and CNTRNONM; a missing key throws on toString.
	    	SimpleAdapter listAdapter = (SimpleAdapter) parent.getAdapter();
	        HashMap<String, Object> map = (HashMap<String, Object>) listAdapter.getItem(position);
	        
	        String CNTRCO = map.get("CNTRCO").toString();
	        String CNTRNO = map.get("CNTRNO").toString();
			String CNTRNONM = map.get("CNTRNONM").toString();
		
			// The selection is stored in AppApplication, where CntrnoRvsnoListActivity can read
			// it.
			_AppApplication._current_CNTRCO = CNTRCO;
			_AppApplication._current_CNTRNO = CNTRNO;
			_AppApplication._current_CNTRNONM = CNTRNONM;

			//前往CntrnoRvsnoListActivity
            Intent intent = new Intent();
            intent.setClass(DataExchangeActivity.this, CntrnoRvsnoListActivity.class);
            // CLEAR_TOP together with finish() leaves this screen out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();	        	
	    }
	}					
 	
	/**
	 * CLEAR_TOP removes any activities stacked above an existing MainActivity, and finish() closes
	 * this screen.
	 */
	private void goActivity(String i_flag){
        Intent intent = new Intent();
        intent.setClass(DataExchangeActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
	}

}
