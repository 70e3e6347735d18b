/*
 * Lists the record forms (RDFRMNO/RDFRMNM) in TXD000NA014 for the work order and equipment chosen
 * earlier, and shows for each form how many items are still unentered or whether its entries are
 * uploaded. The selection comes from the AppApplication globals that RvsnoListActivity's item
 * click sets. onCreate runs initApp, which binds the views and makes sure the shared DBInit
 * exists, and then initData, which builds the query and fills the list. Tapping a form stores its
 * number and name in AppApplication and opens NAA14ListActivity; Exit and Back return to
 * NAA1ListActivity, and each move finishes this screen.
 */
package com.taltavia.mosvnd.wkmgt;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialAdapter;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

public class NAA14GroupListActivity extends AppCompatActivity implements View.OnClickListener{

    private Button btnExit;

    private ListView listView;
    /**
     * Adapter rows, one map per form, replaced by a new list on each call to getNA014List.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;
    private TextView txtRVSNO;
    private TextView txtEQNO;
    private TextView txtEQNM;
    /**
     * Shared application object that holds the database and the current selection; initApp takes
     * it from getApplication().
     */
    public AppApplication _AppApplication;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naa14_group_list);

        initApp();// 初始化程式
        initData();
    }

    //region public void initApp()
    public void initApp() {
        //預設隱藏軟鍵盤
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.activity_name_CNTRNO));
        //初始化AppApplication.
        if (_AppApplication == null)
        {
            _AppApplication = (AppApplication) this.getApplication();
        }
        // The database lives on the application object, so it is created here only when no earlier
        // screen has opened it.
        if (_AppApplication._databse==null)
        {
            //開啟離線模式Database
            _AppApplication._databse = new DBInit(this);
        }

        txtRVSNO = findViewById(R.id.txtRVSNO);
        // These header values are the selection that RvsnoListActivity stores before this screen
        // opens, and the same globals are the query keys in getNA014List.
        txtRVSNO.setText(_AppApplication._current_RVSNO);
        txtEQNO = findViewById(R.id.txtEQNO);
        txtEQNO.setText(_AppApplication._current_RVSNO_EQNO);
        txtEQNM = findViewById(R.id.txtEQNM);
        txtEQNM.setText(_AppApplication._current_RVSNO_EQNM);

        listView = findViewById(R.id.listView);

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
    }
    //endregion

    //region public void initData()
    public void initData() {
        getNA014List(); //搜尋記錄表
    }
    //endregion

    //region  public void onClick(View v)
    @Override
    public void onClick(View v) {
        // When ButtonUtils reports a repeated press the click is dropped, so one tap does not
        // start two navigations.
        if (ButtonUtils.isFastDoubleClick(1)) {
            return;
        }
        if (v == btnExit) {
            //回上一頁
            goActivity("");
        }
    }
    //endregion

    /*********************************
     *
     * 記錄表
     *
     *********************************/
    //region public void getNA014List()//搜尋記錄表
    public void getNA014List() {
        try {
            int intcount = 0;
            //清空資料List集合
            _list_in_data = new ArrayList<HashMap<String, Object>>();

            // DISTINCT collapses NA014 rows that share form number and name, so each form appears
            // once; the three counts are correlated on the same five keys, so every row of one
            // form carries the same values.
            String sql = " SELECT DISTINCT " ;
            sql += "NA014.RDFRMNO, " ;
            sql += "NA014.RDFRMNM " ;
            //記錄表所有表單
            sql += " , (SELECT COUNT(*) FROM TXD000NA014 AS D WHERE " ;
            sql += "   D.CO = NA014.CO AND D.PMFCT = NA014.PMFCT AND D.RVSNO= NA014.RVSNO AND D.EQNO = NA014.EQNO AND D.RDFRMNO = NA014.RDFRMNO " ;
            sql += "   ) AS CNT " ;
            //已輸入的項目數
            sql += " , (SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE " ;
            sql += "   NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO AND NAA14.RDFRMNO = NA014.RDFRMNO " ;
            sql += "   ) AS CNT_NAA14 " ;
            //已完成但尚未上傳的項目數
            sql += " , (SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE " ;
            sql += "   NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO AND NAA14.RDFRMNO = NA014.RDFRMNO AND NAA14.ULMK='N' " ;
            sql += "   ) AS CNT_NAA14_ULMK_N " ;

            sql += " FROM TXD000NA014 AS NA014" ;

            // The four keys of the current selection limit the list to forms of the chosen work
            // order and equipment.
            sql += " WHERE NA014.CO='" + _AppApplication._current_RVSNO_CO + "' ";
            sql += "AND NA014.PMFCT='" + _AppApplication._current_RVSNO_PMFCT + "' ";
            sql += "AND NA014.RVSNO='" + _AppApplication._current_RVSNO + "' ";
            sql += "AND NA014.EQNO='" + _AppApplication._current_RVSNO_EQNO + "' ";

            sql += " ORDER BY NA014.RDFRMNO, NA014.RDFRMNM ";

            // Any failure from this query or from the adapter setup below falls to the outer catch
            // and shows UI_E_004.
            Cursor cursor = _AppApplication._databse.getCursorBySql(sql);
            while (cursor.moveToNext()) {
                //定義表單物件
                try {
                    HashMap<String, Object> listMap = new HashMap<String, Object>();
                    //表單內容參數===========================================================================================
                    // Columns are read as blobs, decoded as UTF-8 and trimmed. A NULL column
                    // becomes an empty string, so the map never holds null for the toString()
                    // calls in the click handler.
                    String n_rdfrmno = cursor.getBlob(cursor.getColumnIndex("RDFRMNO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("RDFRMNO")), "UTF8").trim();
                    //表單內容參數----------------------------------------------------------------------------------------
                    String n_rdfrmnm = cursor.getBlob(cursor.getColumnIndex("RDFRMNM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("RDFRMNM")), "UTF8").trim();
                    //依輸入與上傳數量決定記錄表狀態
                    int cnt_na014 = 0;
                    // The status stays empty when CNT is 0.
                    String n_status = "";
                    cnt_na014 = cursor.getInt(cursor.getColumnIndex("CNT"));
                    int cnt_naa14 = cursor.getInt(cursor.getColumnIndex("CNT_NAA14"));
                    int cnt_naa14_ulmk_n = cursor.getInt(cursor.getColumnIndex("CNT_NAA14_ULMK_N"));
                    // Worked cases: CNT 5 and CNT_NAA14 3 give 未完成 with 2 items left; CNT 5,
                    // CNT_NAA14 5 and ULMK_N 0 give 已完成並上傳; CNT 5, CNT_NAA14 5 and ULMK_N 2 give
                    // 已完成待上傳. If CNT_NAA14 exceeds CNT the difference is negative and the form
                    // counts as complete.
                    if (cnt_na014>0)
                    {
                        //尚未完成
                        if ((cnt_na014-cnt_naa14)>0)
                        {
                            n_status = "【未完成，還有" + (cnt_na014-cnt_naa14) + "項未輸入】";
                        }
                        else
                        {
                            //已完成，檢查是否已上傳
                            if ((cnt_naa14_ulmk_n)==0)
                            {
                                n_status = "【已完成並上傳】";
                            }
                            else
                            {
                                //已完成但尚未上傳
                                n_status = "【已完成待上傳】";
                            }
                        }
                    }
                    //---------------------------------------------------------------------------------------------------------------------
                    listMap.put("STATUS", n_status); //狀態
                    listMap.put("RDFRMNO", n_rdfrmno); //表單編號
                    listMap.put("RDFRMNM", n_rdfrmnm); //表單名稱

                    // intcount rises only for rows that were built without error, so a skipped row
                    // leaves no gap in the numbering; the first form is labelled "(1)".
                    intcount++;

                    listMap.put("LBLRDFRMNO", "("+intcount+")記錄表編號/名稱：");

                    //回填資料集合
                    _list_in_data.add(listMap);
                }
                catch (Exception ex) {
                    // A bad row is skipped with a toast and the loop carries on with the next row.
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }

            if (cursor!=null){
                cursor.close();
            }
            //資料集合經過Adapter後轉為List
            listView = findViewById(R.id.listView);
            // The keys and view ids pair up by position: LBLRDFRMNO goes to lblRDFRMNO, RDFRMNO to
            // txtRDFRMNO, RDFRMNM to txtRDFRMNM and STATUS to txtSTATUS.
            SpecialAdapter adapter = new SpecialAdapter(this,
                    _list_in_data,
                    R.layout.list_item_na014_group,
                    new String[] {
                            "LBLRDFRMNO",
                            "RDFRMNO",
                            "RDFRMNM",
                            "STATUS",
                    },
                    new int[] {
                            R.id.lblRDFRMNO,
                            R.id.txtRDFRMNO,
                            R.id.txtRDFRMNM,
                            R.id.txtSTATUS
                    }
            );
            listView.setAdapter(adapter);
            // A new listener is set each time the list is rebuilt.
            listView.setOnItemClickListener(new onItemClickListener());

        }
        catch(Exception ex){
            RxToast.error("UI錯誤(UI_E_004)(ListView)");
        }
    }
    //endregion

    //region class onItemClickListener implements OnItemClickListener private
    class onItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The cast expects the SpecialAdapter set in getNA014List to be a SimpleAdapter; the
            // item is the same map that was built there.
            SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
            HashMap<String, Object> temp_map = (HashMap<String, Object>)adapter.getItem(position);
            Intent intent = new Intent();
            // The map stores these values as non-null trimmed strings, so toString returns the
            // form number and name as they were shown.
            String n_RDFRMNO = temp_map.get("RDFRMNO").toString();
            String n_RDFRMNM = temp_map.get("RDFRMNM").toString();

            // The selection goes through these globals, because the intent carries no extras for
            // NAA14ListActivity.
            _AppApplication._current_RDFRMNO = n_RDFRMNO;
            _AppApplication._current_RDFRMNM = n_RDFRMNM;

            //明細群組列表畫面
            intent.setClass(NAA14GroupListActivity.this, NAA14ListActivity.class);
            // CLEAR_TOP drops any activities above an existing NAA14ListActivity in the task, and
            // finishing here keeps this list off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this_activity_finish();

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
        intent.setClass(this, NAA1ListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this_activity_finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the key-down of Back navigates; the event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //回上一頁
            goActivity("");
        }

        return super.onKeyDown(keyCode, event);
    }

    /*********************************
     * 處理Activity的跳離與結束
     *********************************/
    private void this_activity_finish(){
        // Every navigation in this class ends through this single finish call.
        finish();
    }

}
