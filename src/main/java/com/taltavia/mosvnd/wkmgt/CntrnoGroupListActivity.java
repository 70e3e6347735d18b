/*
 * Lists the rows of TXD000NA011 for the logged-in vendor, grouped by CNTRCO and CNTRNO, and lets
 * the user filter them by a keyword matched against CNTRNO, RVSNO, EQNO or EQNM. All state shared
 * with other screens goes through the AppApplication object: the database handle, the saved search
 * key, the display mode flag and the _current_* selection fields that the next screen reads.
 * onCreate must run initApp before initData, since the query needs the application object and the
 * search box that initApp sets up. After the list is built, a dialog may offer to resume the last
 * RVSNO saved for the logged-in employee. Picking a row stores the selection and moves to
 * CntrnoRvsnoListActivity.
 */
package com.taltavia.mosvnd.wkmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

public class CntrnoGroupListActivity extends AppCompatActivity implements View.OnClickListener {

    //定义相关组件
    private CheckBox chkNOTCLSMK;
    /**
     * Compared by identity in onClick to tell the exit button apart from other views using this
     * activity as listener.
     */
    private Button btnExit;
    private EditText editSearchKey;
    private ListView listView;

    /**
     * Rebuilt from scratch on every call to getCntrnoList and handed to the list adapter; each map
     * holds the text for one list row.
     */
    private ArrayList<HashMap<String,Object>> _list_in_data = null;
    public AppApplication _AppApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the list is queried only after initApp has bound the views and the
        // application object, and the resume dialog is shown last so it appears over an already
        // filled list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cntrno_group_list);
        initApp();
        initData();

        Button btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new onclick_BtnSearch());

        showRVSNOMenu();
    }

    private void showRVSNOMenu() {
        // Reads the last RVSNO key saved for the logged-in employee; if several rows match, the
        // loop below keeps only the last one's value.
        String lv_RVSNO_SQL = "SELECT SETID FROM TXD000SEPA1 WHERE MODID='LASTRVSNO' AND PARMID='LASTRVSNO' AND CTLMK='"+_AppApplication._LOGIN_EMPID+"' ";
        Cursor lvCursor_RVSNO = _AppApplication._databse.getCursorBySql(lv_RVSNO_SQL);
        String lv_RVSNO_SN="";
        while (lvCursor_RVSNO.moveToNext()){
            try {
                // Each column is read as a blob and decoded as UTF-8 then trimmed; a NULL column
                // becomes an empty string instead of raising an error.
                lv_RVSNO_SN = lvCursor_RVSNO.getBlob(lvCursor_RVSNO.getColumnIndex("SETID"))==null?"":new String(lvCursor_RVSNO.getBlob(lvCursor_RVSNO.getColumnIndex("SETID")),"UTF8").trim();
            }catch (Exception e) {
                RxToast.error("showRVSNOMenu(1)");
            }
        }
        if (lvCursor_RVSNO!=null) {
            lvCursor_RVSNO.close();
        }

        // With no saved key, nothing more happens and no dialog is shown.
        if (!lv_RVSNO_SN.equalsIgnoreCase("")) {
            // The saved value is compared against CO, PMFCT and RVSNO joined end to end, so it
            // must hold exactly those three values concatenated with no separators.
            String lv_RVSNO_INFO_SQL = "SELECT CO, PMFCT, RVSNO, EQNO, EQNM, CNTRCO, CNTRNO, CNTRNONM FROM TXD000NA011 WHERE CO||PMFCT||RVSNO = '"+lv_RVSNO_SN+"' ";
            Cursor lvCursor_RVSNO_INFO = _AppApplication._databse.getCursorBySql(lv_RVSNO_INFO_SQL);
            String lv_CO = "";
            String lv_PMFCT = "";
            String lv_RVSNO = "";
            String lv_EQNO = "";
            String lv_EQNM = "";
            String lv_CNTRCO = "";
            String lv_CNTRNO = "";
            String lv_CNTRNONM = "";
            while (lvCursor_RVSNO_INFO.moveToNext()){
                try {
                    lv_CO = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CO"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CO")),"UTF8").trim();
                    lv_PMFCT = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("PMFCT"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("PMFCT")),"UTF8").trim();
                    lv_RVSNO = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("RVSNO"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("RVSNO")),"UTF8").trim();
                    lv_EQNO = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("EQNO"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("EQNO")),"UTF8").trim();
                    lv_EQNM = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("EQNM"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("EQNM")),"UTF8").trim();
                    lv_CNTRCO = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CNTRCO"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CNTRCO")),"UTF8").trim();
                    lv_CNTRNO = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CNTRNO"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CNTRNO")),"UTF8").trim();
                    lv_CNTRNONM = lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CNTRNONM"))==null?"":new String(lvCursor_RVSNO_INFO.getBlob(lvCursor_RVSNO_INFO.getColumnIndex("CNTRNONM")),"UTF8").trim();

                    // These application fields are written as each row is read, before the user
                    // answers the dialog, so they hold the last matched row even if the user
                    // declines; both index fields are reset to 0.
                    _AppApplication._current_RVSNO_CO = lv_CO;
                    _AppApplication._current_RVSNO_PMFCT = lv_PMFCT;
                    _AppApplication._current_RVSNO = lv_RVSNO;
                    _AppApplication._current_RVSNO_Index = 0;
                    _AppApplication._current_RVSNO_EQNO = lv_EQNO;
                    _AppApplication._current_RVSNO_EQNM = lv_EQNM;
                    _AppApplication._current_CNTRCO = lv_CNTRCO;
                    _AppApplication._current_CNTRNO =  lv_CNTRNO;
                    _AppApplication._current_CNTRNONM = lv_CNTRNONM;
                    _AppApplication._current_CNTRNO_Index =0;
                }catch (Exception e) {
                    RxToast.error("showRVSNOMenu(2)");
                }
            }
            if (lvCursor_RVSNO_INFO!=null) {
                lvCursor_RVSNO_INFO.close();
            }

            // The dialog is offered only when a matching row with a non-empty RVSNO was found.
            if (!lv_RVSNO.equalsIgnoreCase("")){

                AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
                alertdialogbuilder.setTitle("提示訊息");
                alertdialogbuilder.setMessage("是否要進行\n修復單號:"+lv_RVSNO+"\n設備編號:"+ lv_EQNO +"\n的修復記錄?");

                alertdialogbuilder.setNegativeButton("執行", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent();
                        myIntent.setClass(CntrnoGroupListActivity.this, NAA1ListActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP together with finish() removes this list screen,
                        // so NAA1ListActivity works from the selection stored in the application
                        // fields above.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                        CntrnoGroupListActivity.this.finish();
                    }
                });

                alertdialogbuilder.setNeutralButton("執行其他修復單", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertdialogbuilder.show();
            }
        }
    }


    /**
     * Binds the views, makes sure the shared application object and its database exist, and wires
     * the search box to requery the list.
     */
    public void initApp(){
        //初始化輸入鍵盤狀態，默認隱藏鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //ActionBar的标题
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_name_CNTRNO));

        if (_AppApplication==null) {
            _AppApplication = (AppApplication) getApplication();
        }

        // The database handle lives in the application object and is created only once, then
        // reused by every screen that reaches it.
        if (_AppApplication._databse==null) {
            _AppApplication._databse = new DBInit(this);
        }

        //程序启动时设定查询维度
        _AppApplication._FLAG_chkALL = true;
        _AppApplication._FLAG_chkNOTULMK = true;
        _AppApplication._FLAG_chkNOTCLSMK = true;


        //关键字
        editSearchKey = findViewById(R.id.editSearchKey);
        // The saved key is restored before the text watcher is attached below, so putting it back
        // does not fire a query; initData runs the single first query instead.
        if (!Utils.isNull(_AppApplication._SearchKey)) {
            editSearchKey.setText(_AppApplication._SearchKey);
        }
        editSearchKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a full query on every character typed or deleted, so the list always tracks
                // the current text.
                getCntrnoList(s.toString(),_AppApplication._FLAG_chkNOTCLSMK);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the search action, marking it handled; any other editor
                // action returns false and keeps its default behaviour.
                boolean lv_return_BOOL = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(editSearchKey.getWindowToken(), 0);
                    getCntrnoList(editSearchKey.getText().toString(),_AppApplication._FLAG_chkNOTCLSMK);
                    lv_return_BOOL = true;
                }
                return lv_return_BOOL;
            }
        });

        //查詢結果
        listView = findViewById(R.id.listView);

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
    }

    /**
     * Fills the list once with whatever key initApp restored, or with all rows when the box is
     * empty.
     */
    public void initData() {
        getCntrnoList(editSearchKey.getText().toString(),_AppApplication._FLAG_chkNOTCLSMK);
    }

    /**
     * Builds the SQL for the current mode and key, turns each result row into a map and binds the
     * maps to the list view; every failure is reported as a toast rather than thrown.
     */
    public void getCntrnoList(String i_key , boolean i_chkNOTCLSMK) {
        int i=0;
        try {
            // The key is saved first, so it is remembered for the next visit even if the query
            // below fails.
            _AppApplication._SearchKey = i_key;
            _list_in_data = new ArrayList<HashMap<String, Object>>();
            // 单引号转义，避免关键字破坏SQL语句
            String lv_key = i_key.replace("'", "''");

            // Default mode: one row per CNTRCO and CNTRNO, with RVSNOCNT the number of distinct
            // RVSNO values in that group.
            String lv_sql = "SELECT CNTRCO, CNTRNO, CNTRNONM , COUNT(DISTINCT RVSNO) AS RVSNOCNT  FROM TXD000NA011 WHERE CNTRVND='"+_AppApplication._LOGIN_VNDNO+"' ";
            if (!i_key.equalsIgnoreCase("")) {
                // With key A'B the escaped text is A''B, so the filter becomes LIKE '%A''B%' on
                // each of the four columns and matches the key anywhere in the value.
                lv_sql = lv_sql + " AND ( CNTRNO LIKE '%"+lv_key+"%' OR RVSNO LIKE '%"+lv_key+"%' OR EQNO LIKE '%"+lv_key+"%' OR EQNM LIKE '%"+lv_key+"%' ) ";
            }
            lv_sql = lv_sql + " GROUP BY CNTRCO, CNTRNO ";
            lv_sql = lv_sql + " ORDER BY CNTRCO, CNTRNO ";

            // 如果设定显示合约单号同时显示所在修复单，按修复单分组查询
            if (_AppApplication._CNTRNOSHOWRVSNO.equalsIgnoreCase("Y")) {
                lv_sql = "SELECT CNTRCO, CNTRNO, CNTRNONM, RVSNO AS RVSNOCNT  FROM TXD000NA011 WHERE CNTRVND='"+_AppApplication._LOGIN_VNDNO+"' ";
                if (!i_key.equalsIgnoreCase("")) {
                    lv_sql = lv_sql + " AND ( CNTRNO LIKE '%"+lv_key+"%' OR RVSNO LIKE '%"+lv_key+"%' OR EQNO LIKE '%"+lv_key+"%' OR EQNM LIKE '%"+lv_key+"%' ) ";
                }
                lv_sql = lv_sql + " GROUP BY CNTRCO, CNTRNO, RVSNO ";
                lv_sql = lv_sql + " ORDER BY CNTRCO, CNTRNO, RVSNO ";
            }

            Cursor cursor = _AppApplication._databse.getCursorBySql(lv_sql);
            while (cursor.moveToNext()) {
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    String CNTRCO = "";
                    String CNTRNO = "";
                    String CNTRNONM = "";
                    String RVSNOCNT = "";
                    CNTRCO = cursor.getBlob(cursor.getColumnIndex("CNTRCO"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("CNTRCO")),"UTF8").trim();
                    CNTRNO = cursor.getBlob(cursor.getColumnIndex("CNTRNO"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("CNTRNO")),"UTF8").trim();
                    CNTRNONM = cursor.getBlob(cursor.getColumnIndex("CNTRNONM"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("CNTRNONM")),"UTF8").trim();
                    // Read as text: the count, or in the "Y" mode the RVSNO itself, which need not
                    // be a number.
                    RVSNOCNT = cursor.getString(cursor.getColumnIndex("RVSNOCNT"));
                    map.put("CNTRCO", CNTRCO);
                    map.put("CNTRNO", CNTRNO);
                    map.put("CNTRNONM", CNTRNONM);
                    map.put("RVSNOCNT", RVSNOCNT+"");
                    // The counter goes up only after every column has been read, so a row that
                    // fails is not numbered; the first good row is labelled (1).
                    i++;
                    map.put("LBLCNTRNO", "("+i+")合約：");
                    // The row label matches the mode, since RVSNOCNT holds an RVSNO in "Y" mode
                    // and a count otherwise.
                    if (_AppApplication._CNTRNOSHOWRVSNO.equalsIgnoreCase("Y")) {
                        map.put("LBLRVSNOCNT", "修復單：");
                    }else {
                        map.put("LBLRVSNOCNT", "修復單數量：");
                    }
                    _list_in_data.add(map);
                }catch (Exception e) {
                    // A failing row is reported and skipped; the rows around it are still added.
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            listView = findViewById(R.id.listView);
            SpecialAdapter adapter = new SpecialAdapter(
                    this, _list_in_data, R.layout.list_item_cntrno_group,
                  new String[]{"LBLCNTRNO","LBLRVSNOCNT","CNTRNO","CNTRNONM","RVSNOCNT" },
                  new int[]{R.id.lblCNTRNO,R.id.lblRVSNOCNT,R.id.txtCNTRNO,R.id.txtCNTRNONM,R.id.txtRVSNOCNT });


            // The adapter and the click listener are replaced on every query, so the list always
            // shows the newest result.
            listView.setAdapter(adapter);
            //點擊事件
            listView.setOnItemClickListener(new onItemClickListener());

        } catch (Exception e) {
            // Any failure before this point leaves the list view with its previous adapter and
            // contents.
            RxToast.error("UI錯誤(UI_E_004)(ListView)");
        }
    }

    @Override
    public void onClick(View v) {
        // When ButtonUtils.isFastDoubleClick(1) reports true the click is dropped, which keeps a
        // rapid double tap from starting MainActivity twice.
        if (ButtonUtils.isFastDoubleClick(1)) {
            return;
        }
        if (v == btnExit) {
            goActivity("");
        }
    }

    /**
     * 跳转页面
     */
    private void goActivity(String i_flag) {
        Intent intent = new Intent();
        intent.setClass(CntrnoGroupListActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            //返回键盘
            case KeyEvent.KEYCODE_BACK:
                // Navigation is done on the key-down event only; the key is then still passed on
                // to the superclass.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    goActivity("");
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The search button runs the same query as the search box, using the text now in the box and
     * skipping fast repeated taps.
     */
    class onclick_BtnSearch implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!ButtonUtils.isFastDoubleClick(1)) {
                getCntrnoList(editSearchKey.getText().toString(),_AppApplication._FLAG_chkNOTCLSMK);
            }
        }
    }


    /**
     * 点击事件
     */
    class onItemClickListener implements AdapterView.OnItemClickListener {

        /**
         *
         * @param parent ：发生点击动作的AdapterView
         * @param view ：在AdapterView中被点击的视图(它是由adapter提供的一个view)
         * @param position ：视图在adapter中的位置
         * @param id ：被点击元素的行id
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast relies on the list's adapter being a SimpleAdapter, which the
            // SpecialAdapter set in getCntrnoList must be for this to work.
            SimpleAdapter listItemAdapter = (SimpleAdapter)parent.getAdapter();
            HashMap<String,Object> map = (HashMap<String,Object>)listItemAdapter.getItem(position);
            String CNTRCO = map.get("CNTRCO").toString();
            String CNTRNO = map.get("CNTRNO").toString();
            String CNTRNONM = map.get("CNTRNONM").toString();
            String RVSNOCNT = map.get("RVSNOCNT").toString();

            _AppApplication._current_CNTRCO = CNTRCO;
            _AppApplication._current_CNTRNO = CNTRNO;
            _AppApplication._current_CNTRNONM = CNTRNONM;
            // The position is the row's place in the current filtered list, not in the whole
            // table, so it changes whenever the search key changes.
            _AppApplication._current_CNTRNO_Index = position;
            // In "Y" mode the RVSNOCNT value is an RVSNO rather than a count, so it is stored as
            // the current RVSNO; in the default mode the earlier _current_RVSNO is left as it was.
            if (_AppApplication._CNTRNOSHOWRVSNO.equalsIgnoreCase("Y")) {
                 _AppApplication._current_RVSNO = RVSNOCNT;
            }

            Intent intent = new Intent();
            intent.setClass(CntrnoGroupListActivity.this, CntrnoRvsnoListActivity.class);
            // The next screen reads its selection from the _current_* application fields set
            // above, and this screen is finished so that back navigation does not return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 长按事件
     */
    class onItemLongClickListener implements AdapterView.OnItemLongClickListener {
        /**
         *
         * @param parent ：发生长点击的AdapterView
         * @param view ：在AdapterView中被点击的视图(它是由adapter提供的一个view)
         * @param position ：视图在adapter中的位置
         * @param id ：被点击的行id
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            SimpleAdapter listItemAdapter = (SimpleAdapter)parent.getAdapter();
            HashMap<String,Object> map = (HashMap<String,Object>)listItemAdapter.getItem(position);
            String CNTRNO = map.get("CNTRNO").toString();
            String CNTRNONM = map.get("CNTRNONM").toString();

            _AppApplication._current_CNTRNO = CNTRNO;
            _AppApplication._current_CNTRNONM = CNTRNONM;
            _AppApplication._current_CNTRNO_Index = position;

            Intent intent = new Intent();
            intent.setClass(CntrnoGroupListActivity.this, CntrnoRvsnoListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            return true;
        }
    }

}
