/*
 * Shows the check items of one record form for the current revision and equipment, with any values
 * already recorded, and lets the user enter or edit one value per item in a dialog. getNA014List
 * reads the item table LEFT JOINed to the value table, using keys held in the shared
 * AppApplication, and binds one map per row to the list. Tapping a row runs STD_Procedure, which
 * copies the row into _TXD000NAA14Vo, chooses ADD or EDIT and builds a dialog whose input section
 * depends on ATR. The dialog's OK button calls SaveData, which reads and checks the input for the
 * same ATR and inserts or updates a row. On success the list is reloaded and the next item's
 * dialog opens by itself.
 */
package com.taltavia.mosvnd.wkmgt;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialNAA14Adapter;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.vo.TXD000NAA14Vo;
import com.tamsiree.rxkit.RxTimeTool;
import com.tamsiree.rxkit.RxTool;
import com.tamsiree.rxkit.view.RxToast;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click listener for the exit, calendar and OK buttons, and as the date-set listener
 * for the date picker, so onClick and onDateSet both act on fields of whichever dialog was built
 * last.
 */
public class NAA14ListActivity extends AppCompatActivity  implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Shared application state that holds the database helper, the current form, revision and
	 * equipment keys, and the login values used when saving.
	 */
	public AppApplication _AppApplication = null;
	
	/**
	 * Writable database taken in initApp and used both by the list query and by SaveData.
	 */
	private SQLiteDatabase _sqldb = null;
	/**
	 * The dialog now showing; it is replaced on each STD_Procedure and dismissed only after a
	 * successful save.
	 */
	private AlertDialog _dialog_STD = null;
	private View item_std_entry = null;
	/**
	 * One map per listed item, rebuilt by every getNA014List; autonItemSelect uses its size to
	 * know when the last item is reached.
	 */
	private ArrayList<HashMap<String, Object>> _list_in_data_STD = null;
	
	/**
	 * Input type of the item in the dialog; SaveData uses it to pick which input to read, so it
	 * must match the section STD_Procedure made visible.
	 */
	private String _ATR = "";
	
	/**
	 * ADD when the row has no value record yet, EDIT when it has one; SaveData reads it to choose
	 * INSERT or UPDATE.
	 */
	private String _ACTION_FLAG = "ADD";
	/**
	 * Item in the dialog, carrying its keys and its value-record ID from STD_Procedure into
	 * SaveData.
	 */
	private TXD000NAA14Vo _TXD000NAA14Vo = null;
	
	/**
	 * Index of the item whose dialog was opened last; autonItemSelect moves it forward by one.
	 */
	private int _STD_LIST_CURRENT_INDEX = 0;

	private TextView txtRDFRMNO;
	private TextView txtRDFRMNM;
	private ListView listView;
	private ListView listView_STD;
	private Button btnExit;
	/**
	 * These dialog view fields are reassigned each time STD_Procedure inflates a new dialog, so
	 * they always refer to the latest one.
	 */
	private TextView txtMTNIT_DIALOG;
	private TextView txtMTNSTD_DIALOG;
	private TextView txtUN_DIALOG;
	
	private LinearLayout layoutNUMBER;
	private LinearLayout layoutTEXT;
	private LinearLayout layoutDATE;
	private LinearLayout layout_5_YN;
	private LinearLayout layout_1_GDIBN;
	
	private EditText editCHKRD_NUMBER;
	private EditText editCHKRD_TEXT;
	private EditText editCHKRD_DATE;
	
	private RadioButton radioCHKRD_5_Y;
	private RadioButton radioCHKRD_5_N;
	private RadioButton radioCHKRD_5_NA;
	
	private RadioButton radioCHKRD_1_G;
	private RadioButton radioCHKRD_1_D;
	private RadioButton radioCHKRD_1_I;
	private RadioButton radioCHKRD_1_B;
	private RadioButton radioCHKRD_1_N;
	
	private Button btnCALENDAR_DIALOG;
	
	private Button btnOK_DIALOG;
	
	private EditText editULMK;
	private TextView txtULMKMSG;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naa14_list);

        // initApp must run first, because initData uses the text views and the database it sets
        // up.
        this.initApp();
		this.initData();
    }
    
    public void initApp() {
    	
    	//key不會跳起輸入鍵盤
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	
    	getSupportActionBar().setTitle("檢查記錄表清單");
    	
    	// The application object is looked up only when the field is still unset.
    	if ( this._AppApplication == null ) {
    		this._AppApplication = (AppApplication)this.getApplication();
    	}
    	
		// The database helper is created lazily and stored on the application, so other screens
		// that read it get the same helper.
		if ( this._AppApplication._databse == null ) {
			this._AppApplication._databse = new DBInit(this);
		}
		
		this._sqldb = this._AppApplication._databse.getWritableDatabase();
		
		// Records this screen's name in shared state for other screens to read.
		this._AppApplication._PRE_ACTIVITY_NAME = "NAA14ListActivity";
		
		listView = this.findViewById(R.id.listView);
		
		txtRDFRMNO = this.findViewById(R.id.txtRDFRMNO);
		txtRDFRMNM = this.findViewById(R.id.txtRDFRMNM);
		
		btnExit = this.findViewById(R.id.btnExit);
		btnExit.setOnClickListener(this);
    }
    
    public void initData() {
    	txtRDFRMNO.setText(this._AppApplication._current_RDFRMNO);
    	txtRDFRMNM.setText(this._AppApplication._current_RDFRMNM);
    	
    	getNA014List();
    }
    
	@Override
	public void onClick(View v) {
		
		// A click that ButtonUtils reports as a fast repeat is dropped before any button is
		// handled.
		if( ButtonUtils.isFastDoubleClick(1)) {
            return;
        }
		
		if ( v == btnExit ) {
			this.goActivity("");
		}
		
		if ( v == btnCALENDAR_DIALOG ) {
			// The picker opens on today's date, not on the value in the field; the chosen date
			// comes back through onDateSet.
			final Calendar c = Calendar.getInstance();
            DatePickerDialog.newInstance(
            NAA14ListActivity.this,
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
            ).show(getSupportFragmentManager(), "Datepickerdialog");
		}
		
		if (v == btnOK_DIALOG) {
			// If SaveData returns false the dialog stays open so the input can be corrected; on
			// success the list is reloaded so its status column shows the new value, then the next
			// item opens.
			if ( this.SaveData() == true ) {
				this._dialog_STD.dismiss();
				getNA014List();
				
				this.autonItemSelect();
			}
		}
		
	}
	
	/**
	 * Builds the item list. The LEFT JOIN keeps every item even with no recorded value; then
	 * CHKRD, ID_NAA14 and ULMK come back as SQL NULL and become empty strings below.
	 */
	public void getNA014List() {
		try {
			_list_in_data_STD = new ArrayList<HashMap<String,Object>>();
			
			String sql = "";
			// NA014.* supplies the item columns, and the value row's ID is renamed ID_NAA14 so it
			// does not collide with the item's own ID.
			sql = sql + "SELECT NA014.*, NAA14.CHKRD, NAA14.ID AS ID_NAA14, NAA14.ULMK FROM TXD000NA014 AS NA014";
			// All seven key columns are matched so each item joins only to its own value row.
			sql = sql + " LEFT JOIN TXD000NAA14 AS NAA14 ON NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO = NA014.RVSNO AND NAA14.EQNO = NA014.EQNO  AND NAA14.RDFRMNO = NA014.RDFRMNO  AND NAA14.SORT = NA014.SORT AND NAA14.IT = NA014.IT ";
			sql = sql + " WHERE NA014.CO=? AND NA014.PMFCT=? AND NA014.RVSNO=? AND NA014.EQNO=? ";
			sql = sql + " AND NA014.RDFRMNO=? ";
			sql = sql + " ORDER BY NA014.CO, NA014.PMFCT, NA014.RVSNO, NA014.EQNO, NA014.RDFRMNO, NA014.IT ";
			
			// The bind values come from shared state filled by earlier screens.
			Cursor cursor = this._sqldb.rawQuery(sql, new String[]{
					String.valueOf(this._AppApplication._current_RVSNO_CO),
					String.valueOf(this._AppApplication._current_RVSNO_PMFCT),
					String.valueOf(this._AppApplication._current_RVSNO),
					String.valueOf(this._AppApplication._current_RVSNO_EQNO),
					String.valueOf(this._AppApplication._current_RDFRMNO)});
	
			// Counter for the displayed sequence; a row whose column reads throw is skipped
			// without taking a number.
			int tmp_SEQ = 0;
			String ID = "";
			String CO = "";
			String PMFCT = "";
			String RVSNO = "";
			String EQNO = "";
			String RDFRMNO = "";
			String SORT = "";
			String IT = "";
			String RDFRMNM = "";
			String PARTNM = "";
			String MNTIT = "";
			String PARTNM_MNTIT = "";
			String STD = "";
			String LL = "";
			String UPL = "";
			String UN = "";
			String ATR = "";
			String CHKRD = "";
			String ID_NAA14 = "";
			String ULMK = "";
			HashMap<String, Object> data_STD = null;
			
			while (cursor.moveToNext()) {
				try {				
					data_STD = new HashMap<String, Object>();
					
					// Some variables are not cleared here, but each one is assigned in its if/else
					// below, so no value carries over from the previous row.
					ID = "";
					CO = "";
					PMFCT = "";
					RVSNO = "";
					EQNO = "";
					RDFRMNO = "";
					RDFRMNM = "";
					LL = "";
					UPL = "";
					ATR = "";
					ULMK = "";
					
					// Each column is read as bytes, decoded as UTF-8 and trimmed, and SQL NULL
					// becomes "". If a column name is missing, getColumnIndex gives -1, getBlob
					// throws, and the inner catch skips the row.
					if ( cursor.getBlob(cursor.getColumnIndex("ID")) == null )
						ID = "";
					else
						ID = new String(cursor.getBlob(cursor.getColumnIndex("ID")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("CO")) == null )
						CO = "";
					else
						CO = new String(cursor.getBlob(cursor.getColumnIndex("CO")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("PMFCT")) == null )
						PMFCT = "";
					else
						PMFCT = new String(cursor.getBlob(cursor.getColumnIndex("PMFCT")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("RVSNO")) == null )
						RVSNO = "";
					else
						RVSNO = new String(cursor.getBlob(cursor.getColumnIndex("RVSNO")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("EQNO")) == null )
						EQNO = "";
					else
						EQNO = new String(cursor.getBlob(cursor.getColumnIndex("EQNO")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("RDFRMNO")) == null )
						RDFRMNO = "";
					else
						RDFRMNO = new String(cursor.getBlob(cursor.getColumnIndex("RDFRMNO")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("SORT")) == null )
						SORT = "";
					else
						SORT = new String(cursor.getBlob(cursor.getColumnIndex("SORT")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("IT")) == null )
						IT = "";
					else
						IT = new String(cursor.getBlob(cursor.getColumnIndex("IT")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("RDFRMNM")) == null )
						RDFRMNM = "";
					else
						RDFRMNM = new String(cursor.getBlob(cursor.getColumnIndex("RDFRMNM")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("PARTNM")) == null )
						PARTNM = "";
					else
						PARTNM = new String(cursor.getBlob(cursor.getColumnIndex("PARTNM")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("MNTIT")) == null )
						MNTIT = "";
					else
						MNTIT = new String(cursor.getBlob(cursor.getColumnIndex("MNTIT")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("STD")) == null )
						STD = "";
					else
						STD = new String(cursor.getBlob(cursor.getColumnIndex("STD")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("LL")) == null )
						LL = "";
					else
						LL = new String(cursor.getBlob(cursor.getColumnIndex("LL")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("UPL")) == null )
						UPL = "";
					else
						UPL = new String(cursor.getBlob(cursor.getColumnIndex("UPL")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("UN")) == null )
						UN = "";
					else
						UN = new String(cursor.getBlob(cursor.getColumnIndex("UN")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("ATR")) == null )
						ATR = "";
					else
						ATR = new String(cursor.getBlob(cursor.getColumnIndex("ATR")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("CHKRD")) == null )
						CHKRD = "";
					else
						CHKRD = new String(cursor.getBlob(cursor.getColumnIndex("CHKRD")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("ID_NAA14")) == null )
						ID_NAA14 = "";
					else
						ID_NAA14 = new String(cursor.getBlob(cursor.getColumnIndex("ID_NAA14")), "UTF8").trim();
					
					if ( cursor.getBlob(cursor.getColumnIndex("ULMK")) == null )
						ULMK = "";
					else
						ULMK = new String(cursor.getBlob(cursor.getColumnIndex("ULMK")), "UTF8").trim();
					
					data_STD.put("ID", ID);
					data_STD.put("CO", CO);
					data_STD.put("PMFCT", PMFCT);
					data_STD.put("RVSNO", RVSNO);
					data_STD.put("EQNO", EQNO);
					data_STD.put("RDFRMNO", RDFRMNO);
					data_STD.put("RDFRMNM", RDFRMNM);
					data_STD.put("LL", LL);
					data_STD.put("UPL", UPL);
					data_STD.put("ATR", ATR);
					data_STD.put("ULMK", ULMK);
					
					// Shown as "(1)", "(2)" and so on, in the query's order.
					tmp_SEQ = tmp_SEQ + 1;
					data_STD.put("SEQ", "(" + tmp_SEQ + ")");					
					data_STD.put("STD", STD);
					
					// "*" marks an absent part or item. For example, part "Pump" with item "Noise"
					// gives "Pump / Noise"; part "*" with "Noise" gives " / Noise"; "Pump" with
					// "*" gives "Pump"; "*" with "*" gives "".
					PARTNM_MNTIT = (PARTNM.equalsIgnoreCase("*"))?"":PARTNM;
					if ( MNTIT.equalsIgnoreCase("*") == false ) {
						PARTNM_MNTIT = (PARTNM_MNTIT + " / " + MNTIT);
					}
										
					data_STD.put("PARTNM_MNTIT", PARTNM_MNTIT);//用來在一個欄位顯示：零件名稱/監測項目
					data_STD.put("SORT", SORT);
					data_STD.put("IT", IT);
					data_STD.put("PARTNM", PARTNM);
					data_STD.put("MNTIT", MNTIT);
					data_STD.put("UN", UN);
					data_STD.put("CHKRD", CHKRD);//檢查值
					data_STD.put("ID_NAA14", ID_NAA14);
					// An empty value shows not entered; a non-empty value with upload mark "Y"
					// shows uploaded; any other non-empty value shows entered.
					data_STD.put("STATUS", (CHKRD != null && CHKRD.equalsIgnoreCase("") == false)?(ULMK.equalsIgnoreCase("Y")?"已上傳":"已輸入"):"未輸入");
					_list_in_data_STD.add(data_STD);
				} catch (Exception E) {
					RxToast.error("UI錯誤(UI_E_003)(ListView)");
				}
			}
			
			if ( cursor != null )
	    		cursor.close();
				
			// This is the same list view as listView, held in its own field for STD_Procedure and
			// autonItemSelect.
			listView_STD = this.findViewById(R.id.listView);
			// The six keys are bound in order to the six view ids of each list row.
			SpecialNAA14Adapter adapter_STD  = 
			new SpecialNAA14Adapter(
					this,
					_list_in_data_STD,
					R.layout.list_item_naa14_it,
					new String[]{"SEQ", "STD", "PARTNM_MNTIT", "UN", "CHKRD", "STATUS"},
					new int[]{R.id.txtSEQ, R.id.txtSTD, R.id.txtPARTNM_MNTIT, R.id.txtUN, R.id.txtCHKRD, R.id.txtSTATUS});
			listView_STD.setAdapter(adapter_STD);
			listView_STD.setOnItemClickListener(new onItemClickListener());
		} catch (Exception e) {
			// Errors outside the row loop are only logged under the tag NAA14, with no message to
			// the user.
			Log.d("NAA14", e.getMessage().toLowerCase());
		}
	}
	
	//*****************************************
	//** 點選清單項目：position 為已點選到的項目Index（編號）
	//****************************************** 
    class onItemClickListener implements AdapterView.OnItemClickListener { 
		@Override 
		public void onItemClick (AdapterView<?> parent, View view, int position,long id) {
			// position is the index into the adapter's list, which is the same list as
			// _list_in_data_STD.
			STD_Procedure(position);
	    }
    }
    
    /**
     * Opens the entry dialog for the item at i_idx, reading the row map back from the adapter,
     * filling _TXD000NAA14Vo and showing only the input section that fits the item's ATR.
     */
    private void STD_Procedure(int i_idx) {
    	_STD_LIST_CURRENT_INDEX = i_idx;
    	
        SpecialNAA14Adapter listAdapter = (SpecialNAA14Adapter)listView_STD.getAdapter();
        HashMap<String, Object>map = (HashMap<String, Object>)listAdapter.getItem(i_idx);
        String ID = map.get("ID_NAA14").toString();
        
        if ( Utils.isNull(ID) == true || Utils.isEqual(ID,"") == true ) {
        	_ACTION_FLAG = "ADD";
        	// The new ID is an uppercase MD5 of the current time string, the login employee and
        	// the device serial; it is made each time the dialog opens but stored only if SaveData
        	// inserts.
        	ID = RxTool.Md5(RxTimeTool.getCurTimeString() + this._AppApplication._LOGIN_EMPID + this._AppApplication._UNIQUE_SERIAL_NUMBE).toUpperCase();//如果為空：則自行產生MD5碼
        }else{
        	_ACTION_FLAG = "EDIT";
        }
        
        String CO = map.get("CO").toString();
        String PMFCT = map.get("PMFCT").toString();
        String RVSNO = map.get("RVSNO").toString();
        String EQNO = map.get("EQNO").toString();
    	String RDFRMNO = map.get("RDFRMNO").toString();
    	String SORT = map.get("SORT").toString();
    	String IT = map.get("IT").toString();
    	String RDFRMNM = map.get("RDFRMNM").toString();
    	String PARTNM = map.get("PARTNM").toString();
    	String MNTIT = map.get("MNTIT").toString();
    	String STD = map.get("STD").toString();
    	String LL = map.get("LL").toString();
    	String UPL = map.get("UPL").toString();
    	String UN = map.get("UN").toString();
    	String ATR = map.get("ATR").toString();
    	String CHKRD = map.get("CHKRD").toString();
    	String ULMK = map.get("ULMK").toString();
    	
    	_TXD000NAA14Vo = new TXD000NAA14Vo();
    	
        _TXD000NAA14Vo.setID(ID);
        _TXD000NAA14Vo.setCO(CO);
        _TXD000NAA14Vo.setPMFCT(PMFCT);
        _TXD000NAA14Vo.setRVSNO(RVSNO);
        _TXD000NAA14Vo.setEQNO(EQNO);
        _TXD000NAA14Vo.setRDFRMNO(RDFRMNO);
        _TXD000NAA14Vo.setSORT(SORT);
        _TXD000NAA14Vo.setIT(IT);
        _TXD000NAA14Vo.setRDFRMNM(RDFRMNM);
        _TXD000NAA14Vo.setPARTNM(PARTNM);
        _TXD000NAA14Vo.setMNTIT(MNTIT);
        _TXD000NAA14Vo.setSTD(STD);
        _TXD000NAA14Vo.setLL(LL);
        _TXD000NAA14Vo.setUPL(UPL);
        _TXD000NAA14Vo.setUN(UN);
        _TXD000NAA14Vo.setATR(ATR);
        _TXD000NAA14Vo.setULMK(ULMK);
        
        // Kept in a field so SaveData reads the input type that matches the visible section.
        _ATR = ATR;
  	
    	LayoutInflater factory_std_entry = LayoutInflater.from(this);
        // A new view is inflated every time, and the fields below are pointed at it.
        item_std_entry = factory_std_entry.inflate(R.layout.dialog_naa14_std_entry, null);
        
        txtMTNIT_DIALOG = item_std_entry.findViewById(R.id.txtMTNIT_DIALOG);
        txtMTNSTD_DIALOG = item_std_entry.findViewById(R.id.txtMTNSTD_DIALOG);
        txtUN_DIALOG = item_std_entry.findViewById(R.id.txtUN_DIALOG);
        
        layoutNUMBER = item_std_entry.findViewById(R.id.layoutNUMBER);
        layoutTEXT = item_std_entry.findViewById(R.id.layoutTEXT);
        layoutDATE = item_std_entry.findViewById(R.id.layoutDATE);
        layout_5_YN = item_std_entry.findViewById(R.id.layout_5_YN);
        layout_1_GDIBN = item_std_entry.findViewById(R.id.layout_1_GDIBN);
        
        editCHKRD_NUMBER = item_std_entry.findViewById(R.id.editCHKRD_NUMBER);
        editCHKRD_TEXT = item_std_entry.findViewById(R.id.editCHKRD_TEXT);
        editCHKRD_DATE = item_std_entry.findViewById(R.id.editCHKRD_DATE);
        
        radioCHKRD_5_Y = item_std_entry.findViewById(R.id.radioCHKRD_5_Y);
        radioCHKRD_5_N = item_std_entry.findViewById(R.id.radioCHKRD_5_N);
        radioCHKRD_5_NA = item_std_entry.findViewById(R.id.radioCHKRD_5_NA);
        
        radioCHKRD_1_G = item_std_entry.findViewById(R.id.radioCHKRD_1_G);
        radioCHKRD_1_D = item_std_entry.findViewById(R.id.radioCHKRD_1_D);
        radioCHKRD_1_I = item_std_entry.findViewById(R.id.radioCHKRD_1_I);
        radioCHKRD_1_B = item_std_entry.findViewById(R.id.radioCHKRD_1_B);
        radioCHKRD_1_N = item_std_entry.findViewById(R.id.radioCHKRD_1_N);

        btnCALENDAR_DIALOG = item_std_entry.findViewById(R.id.btnCALENDAR_DIALOG);
        btnCALENDAR_DIALOG.setOnClickListener(this);
        
        btnOK_DIALOG = item_std_entry.findViewById(R.id.btnOK_DIALOG);
        btnOK_DIALOG.setOnClickListener(this);
        
        editULMK = item_std_entry.findViewById(R.id.editULMK);
        txtULMKMSG = item_std_entry.findViewById(R.id.txtULMKMSG);
        
        txtMTNIT_DIALOG.setText(RDFRMNM);
        txtMTNSTD_DIALOG.setText(STD);
        txtUN_DIALOG.setText(UN);
        
        // A hidden section is made INVISIBLE with height 0 so it takes no space, and a shown one
        // gets WRAP_CONTENT. ATR "1" to "5" each show one section; any other ATR shows none.
        LinearLayout.LayoutParams param_NUMBER = (LinearLayout.LayoutParams) layoutNUMBER.getLayoutParams();
        LinearLayout.LayoutParams param_TEXT = (LinearLayout.LayoutParams) layoutTEXT.getLayoutParams();
        LinearLayout.LayoutParams param_DATE = (LinearLayout.LayoutParams) layoutDATE.getLayoutParams();
        LinearLayout.LayoutParams param_5_YN = (LinearLayout.LayoutParams) layout_5_YN.getLayoutParams();
        LinearLayout.LayoutParams param_1_GDIBN = (LinearLayout.LayoutParams) layout_1_GDIBN.getLayoutParams();
        
        editULMK.setText(ULMK);
        // A value already marked "Y" for upload shows the message; SaveData then writes nothing
        // for it.
        if ( ULMK.equalsIgnoreCase("Y") ) {
        	txtULMKMSG.setVisibility(View.VISIBLE);
        }else{
        	txtULMKMSG.setVisibility(View.GONE);
        }
        
        
        if ( Utils.isEqual(ATR,"1") ) {
        	layout_1_GDIBN.setVisibility(View.VISIBLE);
            param_1_GDIBN.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout_1_GDIBN.setLayoutParams(param_1_GDIBN);
            
            // Type 1 matches on the first letter only, so a stored "G" checks G; an empty value
            // leaves all five buttons unchecked.
            if ( CHKRD.startsWith("G") ) {
            	radioCHKRD_1_G.setChecked(true);
            	radioCHKRD_1_D.setChecked(false);
            	radioCHKRD_1_I.setChecked(false);
            	radioCHKRD_1_B.setChecked(false);
            	radioCHKRD_1_N.setChecked(false);
            }
            if ( CHKRD.startsWith("D") ) {
            	radioCHKRD_1_G.setChecked(false);
            	radioCHKRD_1_D.setChecked(true);
            	radioCHKRD_1_I.setChecked(false);
            	radioCHKRD_1_B.setChecked(false);
            	radioCHKRD_1_N.setChecked(false);
            }
            if ( CHKRD.startsWith("I") ) {
            	radioCHKRD_1_G.setChecked(false);
            	radioCHKRD_1_D.setChecked(false);
            	radioCHKRD_1_I.setChecked(true);
            	radioCHKRD_1_B.setChecked(false);
            	radioCHKRD_1_N.setChecked(false);
            }
            if ( CHKRD.startsWith("B") ) {
            	radioCHKRD_1_G.setChecked(false);
            	radioCHKRD_1_D.setChecked(false);
            	radioCHKRD_1_I.setChecked(false);
            	radioCHKRD_1_B.setChecked(true);
            	radioCHKRD_1_N.setChecked(false);
            }
            if ( CHKRD.startsWith("N") ) {
            	radioCHKRD_1_G.setChecked(false);
            	radioCHKRD_1_D.setChecked(false);
            	radioCHKRD_1_I.setChecked(false);
            	radioCHKRD_1_B.setChecked(false);
            	radioCHKRD_1_N.setChecked(true);
            }
        }else{
        	layout_1_GDIBN.setVisibility(View.INVISIBLE);
            param_1_GDIBN.height = 0;
            layout_1_GDIBN.setLayoutParams(param_1_GDIBN);
        }
        
        
        if ( Utils.isEqual(ATR,"2") ) {
        	layoutNUMBER.setVisibility(View.VISIBLE);
        	param_NUMBER.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	layoutNUMBER.setLayoutParams(param_NUMBER);
        	editCHKRD_NUMBER.setText(CHKRD);//檢查值
        }else{
        	layoutNUMBER.setVisibility(View.INVISIBLE);
        	param_NUMBER.height = 0;
        	layoutNUMBER.setLayoutParams(param_NUMBER);
        }
        
        if ( Utils.isEqual(ATR,"3") ) {
        	layoutDATE.setVisibility(View.VISIBLE);
        	param_DATE.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	layoutDATE.setLayoutParams(param_DATE);
        	// The date field shows the stored text as is, in the same yyyyMMdd form that onDateSet
        	// writes.
        	editCHKRD_DATE.setText(CHKRD);
        }else{
        	layoutDATE.setVisibility(View.INVISIBLE);
        	param_DATE.height = 0;
        	layoutDATE.setLayoutParams(param_DATE);
        }
        
        if ( Utils.isEqual(ATR,"4") ) {
        	layoutTEXT.setVisibility(View.VISIBLE);
        	param_TEXT.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	layoutTEXT.setLayoutParams(param_TEXT);
        	editCHKRD_TEXT.setText(CHKRD);
        }else{
        	layoutTEXT.setVisibility(View.INVISIBLE);
        	param_TEXT.height = 0;
        	layoutTEXT.setLayoutParams(param_TEXT);
        }
        
        if ( Utils.isEqual(ATR,"5") ) {
        	layout_5_YN.setVisibility(View.VISIBLE);
            param_5_YN.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout_5_YN.setLayoutParams(param_5_YN);
            
            // Type 5 needs an exact match, unlike the prefix match used for type 1; a stored value
            // of "N/A" checks only the N/A button.
            if ( Utils.isEqual(CHKRD,"Y") ) {
            	radioCHKRD_5_Y.setChecked(true);
            	radioCHKRD_5_N.setChecked(false);
            	radioCHKRD_5_NA.setChecked(false);
            }
            if ( Utils.isEqual(CHKRD,"N") ) {
            	radioCHKRD_5_Y.setChecked(false);
            	radioCHKRD_5_N.setChecked(true);
            	radioCHKRD_5_NA.setChecked(false);
            }
            if ( Utils.isEqual(CHKRD,"N/A") ) {
            	radioCHKRD_5_Y.setChecked(false);
            	radioCHKRD_5_N.setChecked(false);
            	radioCHKRD_5_NA.setChecked(true);
            }
            
        }else{
        	layout_5_YN.setVisibility(View.INVISIBLE);
            param_5_YN.height = 0;
            layout_5_YN.setLayoutParams(param_5_YN);
        }
                   
        // A new dialog is built for each tap, and the field is overwritten with it.
        this._dialog_STD = new AlertDialog.Builder(this).create();
		this._dialog_STD.setTitle("檢查值輸入");
		this._dialog_STD.setView(item_std_entry);
		this._dialog_STD.show();
    }
    
    /**
     * Returns true when the item needs no write or the write succeeded, and false after a warning
     * or error, which keeps the dialog open.
     */
    public boolean SaveData() {
    	try {
	    	String CHKRD = "";
	    	
	    	// An item marked "Y" (any case) for upload returns true without writing, so its stored
	    	// value is kept and the flow moves on to the next item.
	    	if ( this.editULMK.getText().toString().equalsIgnoreCase("Y") == true ) {
	    		return true;
	    	}
	    	
	    	if ( Utils.isEqual(_ATR,"1") ) {
	    		// Checks run in the order G, D, I, B, N, so if more than one were checked the last
	    		// one wins.
	    		if(this.radioCHKRD_1_G.isChecked()) {
	    			CHKRD = "G";
	    		}
	    		if(this.radioCHKRD_1_D.isChecked()) {
	    			CHKRD = "D";
	    		}
	    		if(this.radioCHKRD_1_I.isChecked()) {
	    			CHKRD = "I";
	    		}
	    		if(this.radioCHKRD_1_B.isChecked()) {
	    			CHKRD = "B";
	    		}
	    		if(this.radioCHKRD_1_N.isChecked()) {
	    			CHKRD = "N";
	    		}
	    	}
	    	
	    	if ( Utils.isEqual(_ATR,"2") ) {
	    		CHKRD = this.editCHKRD_NUMBER.getText().toString();
	    		// Counts characters, not digits only, so sixteen characters such as
	    		// "123456789012.345" are refused.
	    		if ( CHKRD.length() > 15 ) {
	    			RxToast.warning("長度不可超過15個數字!!", Toast.LENGTH_LONG);
					return false;
	    		}
	    	}
	    	
	    	if ( Utils.isEqual(_ATR,"3") ) {
	    		CHKRD = this.editCHKRD_DATE.getText().toString();
	    		// Needs exactly eight characters, the yyyyMMdd form that the calendar button fills
	    		// in.
	    		if ( CHKRD.length() != 8 ) {
	    			RxToast.warning("日期為8位數字!!", Toast.LENGTH_LONG);
					return false;
	    		}
	    	}
	    	
	    	if ( Utils.isEqual(_ATR,"4") ) {
	    		CHKRD = this.editCHKRD_TEXT.getText().toString();
	    		// Length is measured by Utils.lengthForDB rather than by String.length.
	    		if ( Utils.lengthForDB(CHKRD, true) > 10 ) {
	    			RxToast.warning("[檢查值]不可超過10個字!!", Toast.LENGTH_LONG);
					return false;
	    		}
	    	}
	    	
	    	if ( Utils.isEqual(_ATR,"5") ) {
	    		if(this.radioCHKRD_5_Y.isChecked()) {
	    			CHKRD = "Y";
	    		}
	    		if(this.radioCHKRD_5_N.isChecked()) {
	    			CHKRD = "N";
	    		}
	    		if(this.radioCHKRD_5_NA.isChecked()) {
	    			CHKRD = "N/A";
	    		}
	    	}
	    	
	    	String sql = "";
	    	
	    	// Checked after the type-specific read, so an unchecked radio group or an empty field
	    	// stops the save here.
	    	if ( Utils.isNull(CHKRD) == true ) {
    			RxToast.warning("[檢查值]不可空白!!", Toast.LENGTH_LONG);
				return false;
    		}
	    	
	    	_TXD000NAA14Vo.setCHKRD(CHKRD);
	    	
	    	Object[] bindArgs = null;
    		
	    	// INSERT copies every item column from the value object and adds the vendor from
	    	// login, upload mark "N", an empty upload date, the employee, and a timestamp built
	    	// from Utils.getDate2 and getTime2.
	    	if ( Utils.isEqual(_ACTION_FLAG,"ADD") == true ) {	   	    		
		    	sql = "";
		    	sql = sql + "INSERT INTO TXD000NAA14 (ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, RDFRMNM, PARTNM, MNTIT, STD, LL, UPL, UN, ATR, CHKRD, VNDNO, ULMK, ULDAT, TXEMP, TXDAT ) ";
		    	sql = sql + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )  ";
		    	
		    	bindArgs = new Object[]{ _TXD000NAA14Vo.getID(), _TXD000NAA14Vo.getCO(), _TXD000NAA14Vo.getPMFCT(), _TXD000NAA14Vo.getRVSNO(), _TXD000NAA14Vo.getEQNO(), _TXD000NAA14Vo.getRDFRMNO(), _TXD000NAA14Vo.getSORT(), _TXD000NAA14Vo.getIT(), _TXD000NAA14Vo.getRDFRMNM(), _TXD000NAA14Vo.getPARTNM(), _TXD000NAA14Vo.getMNTIT(), _TXD000NAA14Vo.getSTD(), _TXD000NAA14Vo.getLL(), _TXD000NAA14Vo.getUPL(), _TXD000NAA14Vo.getUN(), _TXD000NAA14Vo.getATR(), _TXD000NAA14Vo.getCHKRD(), this._AppApplication._LOGIN_VNDNO, "N", "", this._AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2() };
	    	}else{
	    		
		    	sql = "";
		    	// UPDATE changes only the value and the vendor, employee and timestamp columns of
		    	// the existing record, found by its ID.
		    	sql = sql + "UPDATE TXD000NAA14 SET CHKRD = ?, VNDNO = ?, TXEMP = ?, TXDAT = ? WHERE ID = ? ";
		    	
		    	bindArgs = new Object[]{ _TXD000NAA14Vo.getCHKRD(), this._AppApplication._LOGIN_VNDNO, this._AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2(), _TXD000NAA14Vo.getID() };
	    	}
	    				
			// Any database failure here is caught below and shows a save error toast.
			this._sqldb.execSQL(sql, bindArgs);
			
			return true;
    	} catch (Exception e) {
			RxToast.error("存檔失敗!!(DT_E_006)");
			return false;
		}
    }
	
	/**
	 * Opens the next item after a save. With 5 items, index 3 moves to 4 and opens it; at index 4
	 * the test 5 < 5 fails, so nothing opens.
	 */
	private void autonItemSelect() {
		if ( (_STD_LIST_CURRENT_INDEX + 1) < _list_in_data_STD.size() ) {
			_STD_LIST_CURRENT_INDEX = _STD_LIST_CURRENT_INDEX + 1;
			listView_STD.setSelection(_STD_LIST_CURRENT_INDEX);
			
			STD_Procedure(_STD_LIST_CURRENT_INDEX);
		}
	}
	
	//月曆選取的日期以yyyyMMdd填入檢查值
	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, so month 0 and day 7 give MM "01" and DD "07".
		String MM = "" + (monthOfYear + 1);
		String DD = "" + dayOfMonth;
		if ( (monthOfYear + 1) < 10 ) MM = "0" + MM;
		if ( dayOfMonth < 10 ) DD = "0" + DD;
		// Writes into the date field of the dialog that is open now.
		this.editCHKRD_DATE.setText(year + MM + DD);
	}
	
	//回到檢查記錄表群組清單
    private void goActivity(String i_flag) {
    	Intent intent = new Intent();
        
        intent.setClass(this, NAA14GroupListActivity.class);
        // CLEAR_TOP brings an existing group list to the front and removes the screens above it;
        // this screen then finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        this.finish();
    }
    
    //按下返回鍵時回到群組清單
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // The back key first goes to the group list, and the default handling still runs
       // afterwards.
       if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    	   this.goActivity("");
    	   
        }
       return super.onKeyDown(keyCode,event);  
    }
	
}
