/*
 * Lists work orders with their equipment from TXD000NA011, each with its number of photos in
 * TXD000NAA13, filtered by the text in the search box. initApp binds the views and the shared
 * DBInit and wires the box so that each text change, and the keyboard's search action, re-runs
 * getRprrssnnoGroupList; initData then runs one query with the box's current text. Tapping a row
 * copies its CO, PMFCT, RVSNO, EQNO, EQNM and position into AppApplication, where
 * NAA14GroupListActivity reads them, and opens CustomRvsnoCameraActivity when the system-time
 * check passes. Exit and Back return to MainActivity.
 */
package com.taltavia.mosvnd.wkmgt;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.MainActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialRprrssnAdapter;
import com.taltavia.mosvnd.camera.CustomRvsnoCameraActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

public class RvsnoListActivity extends AppCompatActivity implements View.OnClickListener{

    private Button btnExit;
    private EditText editFASTKEY;
    private ListView listView;
    /**
     * One map per listed row, replaced by a new list on each search.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;

    public AppApplication _AppApplication;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rprrssn_list);

        initApp();// 初始化程式
        initData();
    }

    //region public void initApp()
    public void initApp() {
        //預設隱藏軟鍵盤
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.activity_name_rprrssn));

        //初始化AppApplication.
        if (_AppApplication == null)
        {
            _AppApplication = (AppApplication) this.getApplication();
        }
        // Created only when no earlier screen has opened the database on the application object.
        if (_AppApplication._databse==null)
        {
            //開啟離線模式Database
            _AppApplication._databse = new DBInit(this);
        }

        listView = findViewById(R.id.listView);

        // Starts as an empty list, so _list_in_data is not null after initApp even before the
        // first query.
        _list_in_data = new ArrayList<HashMap<String, Object>>();
        //搜尋輸入文字框
        editFASTKEY = findViewById(R.id.editFASTKEY);
        editFASTKEY.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke runs a full query, with the whole current text as the key.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //輸入文字變更時重新搜尋
                getRprrssnnoGroupList(s.toString());
            }
        });
        //搜索鍵按下時的動作 事件
        editFASTKEY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed here; other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隱藏鍵盤後搜尋
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden first, so the refreshed list is not covered by it.
                    imm.hideSoftInputFromWindow(editFASTKEY.getWindowToken(), 0);
                    getRprrssnnoGroupList(editFASTKEY.getText().toString());
                    return true;
                }
                return false;
            }
        });

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);

        // The text watcher is already attached, so this setText runs a query at once, and initData
        // then runs it again with the same text. Only "Y", in any letter case, restores the last
        // chosen RVSNO.
        if (_AppApplication._CNTRNOSHOWRVSNO.equalsIgnoreCase("Y"))
        {
            editFASTKEY.setText(_AppApplication._current_RVSNO);
        }

    }
    //endregion

    //region public void initData()
    public void initData() {
        // The key is the search box's text: empty (every NA011 row is listed) unless initApp put
        // the last chosen RVSNO there.
        getRprrssnnoGroupList(editFASTKEY.getText().toString()); //搜尋單號
    }
    //endregion

    //region  public void onClick(View v)
    @Override
    public void onClick(View v) {
        if (ButtonUtils.isFastDoubleClick(1)) {
            return;
        }
        if (v == btnExit) {
            //回主選單
            goActivity("");
        }
        else {
            // Any view other than btnExit that sends clicks here re-runs the search with the box's
            // current text.
            getRprrssnnoGroupList(editFASTKEY.getText().toString());
        }
    }
    //endregion

    //region public void getRprrssnnoGroupList(String i_fastkey)
    public void getRprrssnnoGroupList(String i_fastkey){
        try {

            int intcount = 0;
            //清空資料List集合
            _list_in_data = new ArrayList<HashMap<String, Object>>();

            // The photo count is a correlated subquery on CO, PMFCT, RVSNO and EQNO, so each row
            // gets the number of NAA13 rows for exactly that work order and equipment.
            String sql = " SELECT ";
            sql += "NA011.CO, ";
            sql += "NA011.PMFCT, ";
            sql += "NA011.RVSNO, ";
            sql += "NA011.EQNO, ";
            sql += "NA011.EQNM ";

            //照片數量
            sql += " , (SELECT COUNT(*) FROM TXD000NAA13 WHERE " ;
            sql += "CO = NA011.CO AND PMFCT = NA011.PMFCT AND RVSNO = NA011.RVSNO AND EQNO = NA011.EQNO ";
            sql += ") AS CNT_NAA13 ";

            sql += "FROM TXD000NA011 AS NA011 ";

            // WHERE 1=1 lets the optional filter below begin with AND whether or not it is added.
            sql += "WHERE 1=1 ";

            if (  !Utils.isNull(i_fastkey)  ) // 如果 i_fastkey 不是 null
            {
                //單引號轉義，避免破壞SQL語句
                String n_fastkey = i_fastkey.replace("'", "''");
                // The key matches a substring of any of the three columns. For example, the key A1
                // matches a row whose RVSNO is XA12, or one whose EQNO or EQNM contains A1.
                sql += "   AND ( RVSNO LIKE '%" + n_fastkey + "%' OR EQNO LIKE '%" + n_fastkey + "%' OR EQNM LIKE '%" + n_fastkey + "%' ) ";
            }

            sql += " ORDER BY RVSNO, EQNO ";

            // Failures from here on end in the empty outer catch, which leaves the list view with
            // its previous adapter and shows no message.
            Cursor cursor = _AppApplication._databse.getCursorBySql(sql);
            while (cursor.moveToNext()) {
                //定義表單物件
                try {
                    HashMap<String, Object> listMap = new HashMap<String, Object>();
                    //表單內容參數===========================================================================================
                    // Blob columns are decoded as UTF-8 and trimmed, and NULL becomes an empty
                    // string, so the click handler's toString() calls never meet null.
                    String n_co = cursor.getBlob(cursor.getColumnIndex("CO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("CO")), "UTF8").trim();
                    //表單內容參數----------------------------------------------------------------------------------------
                    String n_pmfct = cursor.getBlob(cursor.getColumnIndex("PMFCT")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("PMFCT")), "UTF8").trim();
                    //表單內容參數------------------------------------------------------------------------------------------------------------------
                    String n_rvsno = cursor.getBlob(cursor.getColumnIndex("RVSNO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("RVSNO")), "UTF8").trim();
                    //設備代號------------------------------------------------------------------------------------------------------------------
                    String n_eqno = cursor.getBlob(cursor.getColumnIndex("EQNO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("EQNO")), "UTF8").trim();

                    String n_eqnm = cursor.getBlob(cursor.getColumnIndex("EQNM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("EQNM")), "UTF8").trim();
                    //---------------------------------------------------------------------------------------------------------------------
                    int cnt_naa13 = cursor.getInt(cursor.getColumnIndex("CNT_NAA13"));

                    // CO, PMFCT and EQNM are not displayed, but they are kept so that the click
                    // handler can copy them into AppApplication.
                    listMap.put("CO", n_co);
                    listMap.put("PMFCT", n_pmfct);
                    listMap.put("RVSNO", n_rvsno);
                    listMap.put("EQNO", n_eqno);
                    listMap.put("EQNM", n_eqnm);

                    // EQNO_EQNM holds only the equipment number and is not among the adapter's
                    // keys.
                    listMap.put("EQNO_EQNM", n_eqno);

                    listMap.put("PHOTOCNT", cnt_naa13);

                    // Only rows that were built without error are numbered, so the labels run (1),
                    // (2) and so on with no gaps.
                    intcount++;

                    listMap.put("LBLRVSNO", "("+intcount+")單號：");
                    listMap.put("LBLEQNO", "設備：");

                    //回填資料集合
                    _list_in_data.add(listMap);
                }
                catch (Exception ex) {
                    // A bad row is skipped with a toast and the loop continues.
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }

            if (cursor!=null){
                cursor.close();
            }
            //資料集合經過Adapter後轉為List
            listView = findViewById(R.id.listView);
            // Keys and view ids pair up by position, for example LBLRVSNO with lblRVSNO and
            // PHOTOCNT with txtPHOTOCNT; PHOTOCNT is stored as an Integer, not a String.
            SpecialRprrssnAdapter adapter = new SpecialRprrssnAdapter(this,_list_in_data,
                    R.layout.list_item_rvsno_wkmgt,
                    new String[] {"LBLRVSNO","LBLEQNO","RVSNO","EQNO","PHOTOCNT"},
                    new int[] {R.id.lblRVSNO,R.id.lblEQNO,R.id.txtRVSNO,R.id.txtEQNO,R.id.txtPHOTOCNT});
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new onItemClickListener());

        }
        catch(Exception ex){
        }
    }
    //endregion

    //region class onItemClickListener implements OnItemClickListener private
    class onItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The cast expects the SpecialRprrssnAdapter set in getRprrssnnoGroupList; the item is
            // the map that was built there.
            SpecialRprrssnAdapter adapter = (SpecialRprrssnAdapter) parent.getAdapter();
            HashMap<String, Object> temp_map = (HashMap<String, Object>)adapter.getItem(position);
            Intent intent = new Intent();

            String n_co = temp_map.get("CO").toString();
            String n_pmfct = temp_map.get("PMFCT").toString();
            String n_rvsno = temp_map.get("RVSNO").toString();
            String n_eqno = temp_map.get("EQNO").toString();
            String n_eqnm = temp_map.get("EQNM").toString();

            // These globals are written before the time check, so the selection changes even when
            // the camera screen does not open.
            _AppApplication._current_RVSNO_CO = n_co;
            _AppApplication._current_RVSNO_PMFCT = n_pmfct;
            _AppApplication._current_RVSNO = n_rvsno;
            //單號當前位置(陣列)
            _AppApplication._current_RVSNO_Index = position;
            _AppApplication._current_RVSNO_EQNO = n_eqno;
            _AppApplication._current_RVSNO_EQNM = n_eqnm;

            //檢查當前系統時間
            if (_AppApplication.checkCurrentSysTime()==true)
            {
                //相機畫面
                intent.setClass(RvsnoListActivity.this, CustomRvsnoCameraActivity.class);
                // CLEAR_TOP together with finish keeps only the camera screen on top, with this
                // list off the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this_activity_finish();
            }
        }
    }
    //endregion

    /*********************************
     * 共用函數
     *********************************/
    //更換Activity
    private void goActivity(
            String i_flag) {
        //用INTENT資訊
        Intent intent = new Intent();
        // Exit and Back both end here and return to the main menu.
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this_activity_finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the key-down of Back navigates; the event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //回主選單
            goActivity("");
        }

        return super.onKeyDown(keyCode, event);
    }

    /*********************************
     * 處理Activity的跳離與結束
     *********************************/
    private void this_activity_finish(){
        finish();
    }

}
