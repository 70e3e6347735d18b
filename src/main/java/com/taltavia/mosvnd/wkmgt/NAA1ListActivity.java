/*
 * Shows the materials of the current repair order's equipment with a work status for each, and
 * lets the user filter them by status or search text and pick one to enter or edit. onCreate runs
 * initApp, initData, initbtnCHKRD and recordRvsno in that order. These wire the views and
 * listeners, load the list, set the check-record button and store the last repair number in
 * TXD000SEPA1. The repair-order key, the login ids, the database helper and the chosen item all
 * live in the shared AppApplication object, which the queries read and the item click writes.
 * Every navigation starts another activity and finishes this one.
 */
package com.taltavia.mosvnd.wkmgt;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialNAA1Adapter;
import com.taltavia.mosvnd.camera.ImageGalleryActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.vo.TXD000NAA11Vo;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own click listener, so one onClick serves the three buttons and the four
 * status radio buttons.
 */
public class NAA1ListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared application state used by all screens: the current repair-order key (CO, PMFCT,
     * RVSNO, EQNO), the login employee and vendor, and the database helper.
     */
    public AppApplication _AppApplication;

    private ListView listView;
    private TextView txtEQNO;
    private TextView txtEQNM;

    private RadioButton radioSTATUS_ALL;
    private RadioButton radioSTATUS_1;
    private RadioButton radioSTATUS_2;
    private RadioButton radioSTATUS_3;
    private Button btnCHKRD;
    private Button btnALBUM;
    private Button btnExit;
    private EditText editFASTKEY;

    /**
     * Rows of the list on screen; getRvsnoGroupList replaces it with a new list on every query and
     * hands it to the adapter.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_naa1_list );

        // initApp must run first: it sets _AppApplication and binds the views that initData,
        // initbtnCHKRD and the list query read.
        initApp();
        initData();
        initbtnCHKRD();
        recordRvsno();
    }

    /**
     * Keeps at most one LASTRVSNO row by deleting the old one before inserting the new one; a
     * failure only shows a toast and the screen still opens.
     */
    private void recordRvsno() {
        SQLiteDatabase db;
        db = _AppApplication._databse.getWritableDatabase();
        try{
//藉由 TXD000SEPA1 紀錄前次查閱修復單
            db.execSQL(String.format("DELETE FROM TXD000SEPA1 WHERE MODID='LASTRVSNO' AND PARMID='LASTRVSNO' "));
            // The key is the three parts joined with no separator, e.g. CO "A", PMFCT "B" and
            // RVSNO "123" give "AB123".
            String tmpRVSNO = _AppApplication._current_RVSNO_CO + _AppApplication._current_RVSNO_PMFCT + _AppApplication._current_RVSNO;
            // CTLMK and TXEMP both hold the login employee id, SETID holds the joined key and
            // TXDAT holds the current date and time.
            db.execSQL(String.format("INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s' )",
                    "LASTRVSNO",
                    "LASTRVSNO",
                    "最後修復單號",
                    _AppApplication._LOGIN_EMPID,
                    tmpRVSNO,
                    "",
                    Utils.getDate2()+" "+Utils.getTime2(),
                    _AppApplication._LOGIN_EMPID
            ));
        } catch (Exception e) {
            RxToast.error("記錄最後1張修復單資料有誤!!"+e.getMessage());
        }
    }

    public void initApp(){
        // Keeps the soft keyboard closed when the screen opens, even though the search field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setTitle( "修復項目清單" );

        // Creates the database helper only when none exists yet, so later screens reuse the same
        // one.
        if( _AppApplication == null ) {
            _AppApplication = ((AppApplication)getApplication());
        }
        if( _AppApplication._databse == null ) {
            _AppApplication._databse = new DBInit(this);
        }
        // Records this screen's name in shared state for other screens to read.
        _AppApplication._PRE_ACTIVITY_NAME = "NAA1ListActivity";

        listView = findViewById( R.id.listView );
        txtEQNO = findViewById( R.id.txtEQNO);
        txtEQNM = findViewById( R.id.txtEQNM);

        btnALBUM = findViewById( R.id.btnALBUM );
        btnALBUM.setOnClickListener( this );

        btnCHKRD = findViewById( R.id.btnCHKRD );
        btnCHKRD.setOnClickListener( this );

        btnExit = findViewById( R.id.btnExit );
        btnExit.setOnClickListener( this );

        radioSTATUS_ALL = findViewById( R.id.radioSTATUS_ALL );
        radioSTATUS_ALL.setOnClickListener( this );

        radioSTATUS_1 = findViewById( R.id.radioSTATUS_1 );
        radioSTATUS_1.setOnClickListener( this );

        radioSTATUS_2 = findViewById( R.id.radioSTATUS_2 );
        radioSTATUS_2.setOnClickListener( this );

        radioSTATUS_3 = findViewById( R.id.radioSTATUS_3 );
        radioSTATUS_3.setOnClickListener( this );

        editFASTKEY = findViewById( R.id.editFASTKEY);
        // Each edit of the search field reruns the whole query with the field's full current text.
        editFASTKEY.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getRvsnoGroupList(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // On the keyboard's search action it hides the keyboard, queries again and returns true to
        // consume the action; any other action returns false so the default handling goes on.
        editFASTKEY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret__ = false;

                if ( actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ret__ = true;

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editFASTKEY.getWindowToken(), 0);

                    getRvsnoGroupList(editFASTKEY.getText().toString());
                }

                return ret__;
            }
        });
    }

    /**
     * Clears the material fields in shared state, so a material chosen on an earlier visit is not
     * carried over before the user picks one here.
     */
    public void initData(){
        txtEQNO.setText( _AppApplication._current_RVSNO_EQNO);
        txtEQNM.setText( _AppApplication._current_RVSNO_EQNM);
        _AppApplication._current_RVSNO_MTNO="";
        _AppApplication._current_RVSNO_MTNM="";
        _AppApplication._current_RVSNO_UN="";
        _AppApplication._current_RVSNO_KDCLASS="";

        // An empty search key adds no LIKE condition, so every material of the equipment is
        // listed.
        getRvsnoGroupList("");
    }

    @Override
    public void onClick(View view) {
        // Taps that come too fast after the previous one are dropped, so one tap cannot start two
        // activities.
        if ( ButtonUtils.isFastDoubleClick(1) ) {
            return;
        }

        // A status radio button keeps the current search text, so the status filter and the search
        // combine.
        if ( view == radioSTATUS_ALL || view == radioSTATUS_1 || view == radioSTATUS_2 || view == radioSTATUS_3 ) {
            getRvsnoGroupList(editFASTKEY.getText().toString());
        }

        if ( view == btnALBUM) {
            Intent intent = new Intent();
            intent.setClass(this, ImageGalleryActivity.class);
            // CLEAR_TOP together with finish() leaves no copy of this list behind the gallery.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        if ( view == btnCHKRD) {
            Intent intent = new Intent();
            intent.setClass(this, NAA14GroupListActivity.class);
            startActivity(intent);
            finish();
        }

        if ( view == btnExit) {
            goActivity("");
        }
    }

    /**
     * Builds an inner query T with one row per NA012 material of the contract and its NAA12
     * coefficient rows, limited to the current equipment; the outer query groups T into one row
     * per material and sums the coefficients.
     */
    public void getRvsnoGroupList(String i_fastkey) {

        try{
            _list_in_data = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map;
            Cursor queryCursor;

            String sql__ = "SELECT T.EQNO, T.EQNM, T.CNTRCO, T.CNTRNO, T.COEFMK, T.MTNO, T.MTNM, T.UN, T.QTY, T.ULMK " +
                    "  , T.CNT_NAA12_ULMK_N " +
                    "   ";
            // SUM is NULL when a material has no NAA12 rows, so RVCOEF becomes '-'; rows "1.5" and
            // "2" give "3.5".
            sql__ = sql__ + "  , ifnull( CAST( SUM( CAST( T.RVCOEF AS NUMERIC) ) AS TEXT) , '-') AS RVCOEF ";
            sql__ = sql__ + " FROM (";
            sql__ = sql__ + "  SELECT NA011.EQNO" +
                    " , NA011.EQNM" +
                    " , NA011.CNTRCO" +
                    " , NA011.CNTRNO" +
                    " , NA011.COEFMK" +
                    " , NA012.MTNO" +
                    " , NA012.MTNM" +
                    " , NA012.UN" +
                    " ";
            // QTY is '-' and ULMK is 'N' when no NAA11 row exists; the status logic below tests
            // for that '-'.
            sql__ = sql__ + " , ifnull( NAA11.QTY, '-') AS QTY ";
            sql__ = sql__ + " , ifnull( NAA11.ULMK, 'N') AS ULMK ";
            sql__ = sql__ + " , NAA12.RVCOEF ";
            // Correlated count of the material's NAA12 rows for the login vendor that still have
            // ULMK='N'; zero is needed before a row can show the uploaded status.
            sql__ = sql__ + " , (SELECT COUNT(*) FROM TXD000NAA12 AS NAA12_D WHERE ";
            sql__ = sql__ + "       NAA12_D.CO = NA011.CO AND NAA12_D.PMFCT = NA011.PMFCT AND NAA12_D.RVSNO = NA011.RVSNO AND NAA12_D.EQNO = NA011.EQNO AND NAA12_D.MTNO = NA012.MTNO AND NAA12_D.UN = NA012.UN ";
            sql__ = sql__ + "       AND NAA12_D.VNDNO='"+_AppApplication._LOGIN_VNDNO+"' AND NAA12_D.ULMK='N' ";
            sql__ = sql__ + "    ) AS CNT_NAA12_ULMK_N ";
            sql__ = sql__ + " FROM TXD000NA012 AS NA012";
            // The equipment row links to its materials by matching its contract company and number
            // to NA012's CO and EGNO.
            sql__ = sql__ + " JOIN TXD000NA011 AS NA011 ON NA011.CNTRCO = NA012.CO AND NA011.CNTRNO = NA012.EGNO";
            sql__ = sql__ + " LEFT JOIN TXD000NAA11 AS NAA11 ON NAA11.CO = NA011.CO " +
                    "AND NAA11.PMFCT = NA011.PMFCT " +
                    "AND NAA11.RVSNO = NA011.RVSNO " +
                    "AND NAA11.EQNO = NA011.EQNO " +
                    "AND NAA11.MTNO = NA012.MTNO " +
                    "AND NAA11.UN = NA012.UN " +
                    "";
            // A material can have several NAA12 rows, which repeats its NAA11 values; the outer
            // GROUP BY folds these back into one row.
            sql__ = sql__ + " LEFT JOIN TXD000NAA12 AS NAA12 ON NAA12.CO = NA011.CO " +
                    "AND NAA12.PMFCT = NA011.PMFCT " +
                    "AND NAA12.RVSNO = NA011.RVSNO " +
                    "AND NAA12.EQNO = NA011.EQNO " +
                    "AND NAA12.MTNO = NA012.MTNO " +
                    "AND NAA12.UN = NA012.UN " +
                    "";
            // Limits the list to the equipment of the repair order now held in shared state.
            sql__ = sql__ + " WHERE NA011.CO='"+_AppApplication._current_RVSNO_CO+"' " +
                    "AND NA011.PMFCT='"+_AppApplication._current_RVSNO_PMFCT+"' " +
                    "AND NA011.RVSNO='"+_AppApplication._current_RVSNO+"' " +
                    "AND NA011.EQNO='"+_AppApplication._current_RVSNO_EQNO+"' ";
            if (!Utils.isNull(i_fastkey)) {
                // 搜尋字串中的單引號需跳脫
                String fastkey = i_fastkey.replace("'", "''");
                // The text matches anywhere in the number or the name; a '%' or '_' typed by the
                // user acts as a LIKE wildcard.
                sql__ = sql__ + " AND (NA012.MTNO LIKE '%"+fastkey+"%' OR NA012.MTNM LIKE '%"+fastkey+"%' ) ";
            }
            sql__ = sql__ + " ) T ";
            // Radio 1 keeps rows with no quantity and radio 3 keeps rows with a quantity; the
            // HAVING clauses below then test the summed coefficient.
            if (radioSTATUS_1.isChecked()) {
                sql__ = sql__ + " WHERE T.QTY = '-' ";
            }
            if (radioSTATUS_3.isChecked()) {
                sql__ = sql__ + " WHERE T.QTY != '-' ";
            }
            // Grouping on every non-summed column keeps one row per material and unit, with QTY
            // and ULMK taken from its single NAA11 row.
            sql__ = sql__ + " GROUP BY T.EQNO, T.EQNM, T.CNTRCO, T.CNTRNO, T.COEFMK, T.MTNO, T.MTNM, T.UN, T.QTY, T.ULMK, T.CNT_NAA12_ULMK_N ";
            if (radioSTATUS_1.isChecked()) {
                // Here a NULL sum counts as '0', so radio 1 keeps materials with no coefficient or
                // a zero one.
                sql__ = sql__ + " HAVING ifnull(CAST(SUM(CAST(T.RVCOEF AS NUMERIC)) AS TEXT), '0') = '0'  ";
            }
            if (radioSTATUS_2.isChecked()) {
                // Radio 2 keeps rows where exactly one of quantity and coefficient is set, e.g.
                // QTY '-' with a sum of 2, or QTY "5" with no coefficient; radio ALL adds no
                // condition.
                sql__ = sql__ + " HAVING ( (T.QTY != '-' AND ifnull(CAST(SUM(CAST(T.RVCOEF AS NUMERIC)) AS TEXT), '0') = '0' ) OR ( T.QTY = '-' AND ifnull(CAST(SUM(CAST(T.RVCOEF AS NUMERIC)) AS TEXT), '0') != '0' ) ) ";
            }
            if (radioSTATUS_3.isChecked()) {
                sql__ = sql__ + " HAVING ifnull(CAST(SUM(CAST(T.RVCOEF AS NUMERIC)) AS TEXT), '0') != '0'  ";
            }
            sql__ = sql__ + " ORDER BY T.EQNO, T.MTNO ";

            queryCursor = _AppApplication._databse.getCursorBySql(sql__);
            int rowNO=0;
            // Each text column is read as a blob, decoded as UTF-8 and trimmed; a NULL becomes "".
            while ( queryCursor.moveToNext() ) {
                try {
                    map = new HashMap<String, Object>();

                    String eqno = "";
                    String eqnm = "";
                    String cntrco = "";
                    String cntrno = "";
                    String mtno = "";
                    String mtnm = "";
                    String un = "";
                    String qty = "";
                    String ulmk = "";
                    String rvcoef = "";
                    String coefmk = "";
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("EQNO")) == null){
                        eqno=""; // 如無值，可直接秀出空白
                    }else{
                        eqno = new String(queryCursor.getBlob(queryCursor.getColumnIndex("EQNO")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("EQNM")) == null){
                        eqnm=""; // 如無值，可直接秀出空白
                    }else{
                        eqnm = new String(queryCursor.getBlob(queryCursor.getColumnIndex("EQNM")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("CNTRCO")) == null){
                        cntrco=""; // 如無值，可直接秀出空白
                    }else{
                        cntrco = new String(queryCursor.getBlob(queryCursor.getColumnIndex("CNTRCO")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("CNTRNO")) == null){
                        cntrno=""; // 如無值，可直接秀出空白
                    }else{
                        cntrno = new String(queryCursor.getBlob(queryCursor.getColumnIndex("CNTRNO")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("MTNO")) == null){
                        mtno=""; // 如無值，可直接秀出空白
                    }else{
                        mtno = new String(queryCursor.getBlob(queryCursor.getColumnIndex("MTNO")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("MTNM")) == null){
                        mtnm=""; // 如無值，可直接秀出空白
                    }else{
                        mtnm = new String(queryCursor.getBlob(queryCursor.getColumnIndex("MTNM")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("UN")) == null){
                        un=""; // 如無值，可直接秀出空白
                    }else{
                        un = new String(queryCursor.getBlob(queryCursor.getColumnIndex("UN")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("COEFMK")) == null){
                        coefmk=""; // 如無值，可直接秀出空白
                    }else{
                        coefmk = new String(queryCursor.getBlob(queryCursor.getColumnIndex("COEFMK")), "UTF8").trim();
                    }
                    rowNO++;
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("QTY")) == null){
                        qty=""; // 如無值，可直接秀出空白
                    }else{
                        qty = new String(queryCursor.getBlob(queryCursor.getColumnIndex("QTY")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("ULMK")) == null){
                        ulmk=""; // 如無值，可直接秀出空白
                    }else{
                        ulmk = new String(queryCursor.getBlob(queryCursor.getColumnIndex("ULMK")), "UTF8").trim();
                    }
                    if(queryCursor.getBlob(queryCursor.getColumnIndex("RVCOEF")) == null){
                        rvcoef=""; // 如無值，可直接秀出空白
                    }else{
                        rvcoef = new String(queryCursor.getBlob(queryCursor.getColumnIndex("RVCOEF")), "UTF8").trim();
                    }
                    // SEQ is the 1-based display number, e.g. "(3)" for the third row.
                    map.put("SEQ", "("+rowNO+")");
                    // CO, PMFCT and RVSNO come from shared state, not from the row; the query
                    // already limits rows to those values.
                    map.put("CO", _AppApplication._current_RVSNO_CO);
                    map.put("PMFCT", _AppApplication._current_RVSNO_PMFCT);
                    map.put("RVSNO", _AppApplication._current_RVSNO);
                    map.put("EQNO", eqno);
                    map.put("EQNM", eqnm);
                    map.put("CNTRCO", cntrco);
                    map.put("CNTRNO", cntrno);
                    map.put("MTNO", mtno);
                    map.put("MTNM", mtnm);
                    // Names over 35 characters are cut for display, so a 40-character name shows
                    // its first 35 characters plus "..."; MTNM keeps the full name.
                    if ( mtnm.length() > 35 ) {
                        map.put("MTNM_SHOW", mtnm.substring(0, 35) + "...");
                    } else {
                        map.put("MTNM_SHOW", mtnm);
                    }
                    map.put("UN", un);
                    map.put("QTY", qty);
                    map.put("RVCOEF", rvcoef);
                    map.put("COEFMK", coefmk);
                    int cnt_NAA12_ULMK_N = queryCursor.getInt(queryCursor.getColumnIndex("CNT_NAA12_ULMK_N"));
                    // Fixed text bound to txtMNTIT through the adapter's key and view arrays.
                    map.put("MNTIT", "@@@");
                    String status = "";
                    // A row with no quantity or no coefficient (or a zero one) is 未施工 when both
                    // are '-' and 施工中 otherwise; e.g. QTY "5" with RVCOEF "-" gives 施工中.
                    if (Utils.isEqual(qty, "-") || Utils.isEqual(rvcoef, "-") || Utils.isEqual(rvcoef, "0")) {
                        if (Utils.isEqual(qty, "-") && Utils.isEqual(rvcoef, "-")) {
                            status = "未施工";
                        } else {
                            status = "施工中";
                        }

                    } else {
                        // Both values present gives 已完成, which becomes 已上傳 only when ULMK is "Y"
                        // and the vendor has no NAA12 row still at 'N'; e.g. QTY "5", RVCOEF "3",
                        // ULMK "Y" and a count of 0.
                        status = "已完成";
                        if ( ulmk.equalsIgnoreCase("Y") && cnt_NAA12_ULMK_N == 0) {
                            status = "已上傳";
                        }
                    }
                    map.put("STATUS", status);
                    _list_in_data.add(map);
                } catch (Exception e){
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }
            if (queryCursor != null) queryCursor.close();
            listView = findViewById(R.id.listView);
            // The key array and the view-id array pair up by position, so SEQ goes to txtSEQ and
            // STATUS goes to txtSTATUS; their orders must match.
            SpecialNAA1Adapter simpL = new SpecialNAA1Adapter(this
                    , _list_in_data //listData
                    , R.layout.list_item_naa1_wkmgt
                    , new String[]{"SEQ", "MTNO", "MTNM_SHOW", "UN", "QTY", "RVCOEF", "MNTIT", "STATUS"}
                    , new int[]{R.id.txtSEQ, R.id.txtMTNO, R.id.txtMTNM, R.id.txtUN, R.id.txtQTY, R.id.txtRVCOEF, R.id.txtMNTIT, R.id.txtSTATUS  }
            );
            listView.setAdapter(simpL);
            // The adapter is rebuilt and the click listener attached again on every query.
            listView.setOnItemClickListener(new onItemClickListener());

        } catch (java.lang.Exception e){
            Log.d("NAAA1", e.getMessage().toLowerCase() );
        }
    }

    // 下方查閱紀錄狀態
    private void initbtnCHKRD(){
        // One aggregate row holds CNT (NA014 rows of this equipment), CNT_NAA14 (NAA14 rows with
        // the same key) and CNT_NAA14_ULMK_N (those with ULMK='N'). The button is hidden when CNT
        // is 0. It shows 檢查記錄表 in the accent colour while CNT exceeds CNT_NAA14, e.g. 3 against 2.
        // Otherwise its text is black and reads 檢查記錄上傳 when no row is at 'N', or 檢查記錄完成 when one
        // is.
        try {
            String sql__ = "SELECT COUNT(*) AS CNT ";
            sql__ = sql__ + " , (SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE ";
            sql__ = sql__ + "   NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO ";
            sql__ = sql__ + "   ) AS CNT_NAA14 ";
            sql__ = sql__ + " , (SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE ";
            sql__ = sql__ + "   NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO AND NAA14.ULMK='N' ";
            sql__ = sql__ + "   ) AS CNT_NAA14_ULMK_N ";
            sql__ = sql__ + " FROM TXD000NA014 AS NA014";
            sql__ = sql__ + " WHERE NA014.CO='"+_AppApplication._current_RVSNO_CO+"'";
            sql__ = sql__ + " AND NA014.PMFCT='"+_AppApplication._current_RVSNO_PMFCT+"'";
            sql__ = sql__ + " AND NA014.RVSNO='"+_AppApplication._current_RVSNO+"'";
            sql__ = sql__ + " AND NA014.EQNO='"+_AppApplication._current_RVSNO_EQNO+"'";

            int cnt_query_all = 0;
            int cnt_query_NAA14 = 0;
            int cnt_query_NAA14_ULMK_N = 0;
            Cursor queryCursor = _AppApplication._databse.getCursorBySql(sql__);
            while (queryCursor.moveToNext()) {
                cnt_query_all = queryCursor.getInt(queryCursor.getColumnIndex("CNT"));
                cnt_query_NAA14 = queryCursor.getInt(queryCursor.getColumnIndex("CNT_NAA14"));
                cnt_query_NAA14_ULMK_N = queryCursor.getInt(queryCursor.getColumnIndex("CNT_NAA14_ULMK_N"));
                if (cnt_query_all > 0 ) {
                    btnCHKRD.setVisibility(View.VISIBLE);

                    if (cnt_query_all - cnt_query_NAA14 > 0)  {
                        btnCHKRD.setText("檢查記錄表");
                        btnCHKRD.setTextColor(getResources().getColor(R.color.colorAccent, null));
                    } else {
                        if (cnt_query_NAA14_ULMK_N == 0) {
                            btnCHKRD.setText("檢查記錄上傳");
                        } else {
                            btnCHKRD.setText("檢查記錄完成");
                        }
                        btnCHKRD.setTextColor(getResources().getColor(R.color.black, null));
                    }

                } else {
                    btnCHKRD.setVisibility(View.GONE);
                }
            }
            if ( queryCursor != null ) {
                queryCursor.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Goes back to CntrnoRvsnoListActivity, clearing the activities above it, and finishes this
     * screen; i_flag has no effect on where it goes.
     */
    private void goActivity(String i_flag) {
        Intent intent = new Intent();
        intent.setClass(this, CntrnoRvsnoListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the repair-order list through goActivity before the default key handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            goActivity("");
        }
        return super.onKeyDown(keyCode, event);
    }

    // ListView監聽器
    class onItemClickListener implements AdapterView.OnItemClickListener{

        /**
         * Fetches the clicked row's map from the adapter. A row with QTY and RVCOEF both '-' opens
         * the entry screen in add mode; any other row opens it in edit mode.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SpecialNAA1Adapter listAdapter = (SpecialNAA1Adapter)parent.getAdapter();
            HashMap<String, Object> map = (HashMap<String, Object>)listAdapter.getItem(position);

            // Every row map holds these keys, so the values are not null here.
            String item_cntrco = map.get("CNTRCO").toString();
            String item_cntrno = map.get("CNTRNO").toString();
            String item_mtno = map.get("MTNO").toString();
            String item_mtnm = map.get("MTNM").toString();
            String item_un = map.get("UN").toString();
            String item_qty = map.get("QTY").toString();
            String item_rvcoef = map.get("RVCOEF").toString();
            String item_coefmk = map.get("COEFMK").toString();

            if ( Utils.isEqual(item_qty, "-") && Utils.isEqual(item_rvcoef, "-") ) {
                _AppApplication._ENTRY_FLAG = _AppApplication._ENTRY_FLAG_ADD;
            } else {
                _AppApplication._ENTRY_FLAG = _AppApplication._ENTRY_FLAG_EDIT;
            }

            // Copies the chosen row into shared state, which NAA1_EntryActivity reads in place of
            // intent extras.
            _AppApplication._current_CNTRCO = item_cntrco;
            _AppApplication._current_CNTRNO = item_cntrno;
            _AppApplication._current_RVSNO_MTNO = item_mtno;
            _AppApplication._current_RVSNO_MTNM = item_mtnm;
            _AppApplication._current_RVSNO_UN =item_un;
            _AppApplication._current_RVSNO_COEFMK = item_coefmk;
            // A new value object flagged "NEW" with only the material number, name and unit, so no
            // data from an earlier item is kept.
            _AppApplication._current_TXD000NAA11Vo = new TXD000NAA11Vo();
            _AppApplication._current_TXD000NAA11Vo.setFLAG("NEW");
            _AppApplication._current_TXD000NAA11Vo.setMTNO(item_mtno);
            _AppApplication._current_TXD000NAA11Vo.setMTNM(item_mtnm);
            _AppApplication._current_TXD000NAA11Vo.setUN(item_un);

            // A fresh empty map, so the coefficient checklist of an earlier item does not carry
            // over to this one.
            _AppApplication._current_RVCOEF_CHKLIST = new HashMap<>();

            Intent intent = new Intent();
            intent.setClass(NAA1ListActivity.this, NAA1_EntryActivity.class);
            // CLEAR_TOP and finish() leave only the entry screen; returning to this list means
            // starting it again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
