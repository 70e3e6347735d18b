/*
 * Shows the rows of table TXD000NA011 that belong to the contract held in AppApplication, and lets
 * the user narrow, sort and pick one. initApp wires the views and initData runs the first query.
 * After that, each text change in the fast-key box, each keyboard search action and each radio
 * click reruns getRprrssnnoGroupList. That method builds the SQL from the box text and the checked
 * radio buttons, maps every row into a HashMap and replaces the list adapter. AppApplication is
 * the shared state: it supplies the contract keys and the database, and an item click writes the
 * chosen row's keys back into it before opening NAA1ListActivity. Exit and the back key return to
 * CntrnoGroupListActivity.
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialCntrnoRprrssnAdapter;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is also the click listener for the exit button and all nine radio buttons, so their
 * clicks all meet in onClick.
 */
public class CntrnoRvsnoListActivity extends AppCompatActivity implements View.OnClickListener {
    //物件宣告
    public AppApplication _AppApplication;
    //物件宣告(元件)
    private RadioButton radioSTATUS_ALL, radioSTATUS_1, radioSTATUS_2, radioSTATUS_3;
    private RadioButton radioSORTKD_1, radioSORTKD_2, radioSORTKD_3, radioSORTSEQ_1, radioSORTSEQ_2;
    private TextView txtCNTRNO, txtCNTRNONM;
    private EditText editFASTKEY;
    private Button btnExit;
    private ListView listView;
    /**
     * Holds the rows for the list, one HashMap per NA011 row, keyed by column name plus
     * display-only keys. Each query swaps in a fresh list rather than clearing this one. The item
     * click reads rows back through the adapter, not through this field.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cntrno_rprrssn_list);//設定layout
        //初始化
        initApp();
        initData();
    }

    //初始化
    public void initApp() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//鍵盤預設隱藏
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_name_rprrssn));
        // The cast succeeds only when the running application object is an AppApplication; that
        // one instance carries contract and selection state between activities.
        if (_AppApplication == null) {//軟體初使化
            _AppApplication = (AppApplication) this.getApplication();//_AppApplication
        }
        //建立(開啟)資料表
        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }

        listView = findViewById(R.id.listView);
        _list_in_data = new ArrayList<HashMap<String, Object>>();

        txtCNTRNO = findViewById(R.id.txtCNTRNO);
        txtCNTRNONM = findViewById(R.id.txtCNTRNONM);
        // The header labels show the contract currently held in AppApplication; the query below
        // filters on that same contract.
        txtCNTRNO.setText(_AppApplication._current_CNTRNO);
        txtCNTRNONM.setText(_AppApplication._current_CNTRNONM);

        // All radio buttons are looked up before the fast-key listeners and the setText further
        // down, because getRprrssnnoGroupList reads their checked state. If a lookup came later,
        // the query would hit a null field, and its outer catch would silently leave the list as
        // it was.
        radioSTATUS_ALL = findViewById(R.id.radioSTATUS_ALL);//STATUS
        radioSTATUS_ALL.setOnClickListener(this);

        radioSTATUS_1 = findViewById(R.id.radioSTATUS_1);//STATUS
        radioSTATUS_1.setOnClickListener(this);

        radioSTATUS_2 = findViewById(R.id.radioSTATUS_2);//STATUS
        radioSTATUS_2.setOnClickListener(this);

        radioSTATUS_3 = findViewById(R.id.radioSTATUS_3);//STATUS
        radioSTATUS_3.setOnClickListener(this);

        radioSORTKD_1 = findViewById(R.id.radioSORTKD_1);//SORTKD
        radioSORTKD_1.setOnClickListener(this);

        radioSORTKD_2 = findViewById(R.id.radioSORTKD_2);//SORTKD
        radioSORTKD_2.setOnClickListener(this);

        radioSORTKD_3 = findViewById(R.id.radioSORTKD_3);//SORTKD
        radioSORTKD_3.setOnClickListener(this);

        radioSORTSEQ_1 = findViewById(R.id.radioSORTSEQ_1);//SORTSEQ
        radioSORTSEQ_1.setOnClickListener(this);

        radioSORTSEQ_2 = findViewById(R.id.radioSORTSEQ_2);//SORTSEQ
        radioSORTSEQ_2.setOnClickListener(this);

        editFASTKEY = findViewById(R.id.editFASTKEY);//快速鍵
        editFASTKEY.addTextChangedListener(new TextWatcher() {//輸入變動時觸發
            // Runs a full query on every keystroke, so typing "ab" runs one query for "a" and
            // another for "ab". It also fires when the text is set in code, as in the RVSNO
            // prefill below.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getRprrssnnoGroupList(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        editFASTKEY.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the keyboard's search action is consumed; any other action returns
                        // false and keeps its default handling. The keyboard is hidden before the
                        // query reruns with the box text.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            InputMethodManager imm = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editFASTKEY.getWindowToken(), 0);//隱藏鍵盤
                            getRprrssnnoGroupList(editFASTKEY.getText().toString());
                            handled = true;
                        }
                        return handled;
                    }
                });


        btnExit = findViewById(R.id.btnExit); //返回
        btnExit.setOnClickListener(this);
        //有設定權限,判斷RVSNO是否只帶一筆
        if (_AppApplication._CNTRNOSHOWRVSNO.equalsIgnoreCase("Y")) {
            editFASTKEY.setText(_AppApplication._current_RVSNO);
        }
    }

    //初始化(資料)
    public void initData() {
        //有設定權限,判斷RVSNO是否只帶一筆
        if (_AppApplication._CNTRNOSHOWRVSNO.equalsIgnoreCase("Y")) {
            // Each call rebuilds the adapter, so the list from the last call is what stays on
            // screen; the unfiltered list is built only when no RVSNO filter applies.
            getRprrssnnoGroupList(_AppApplication._current_RVSNO);
        } else {
            //執行初始化結束
            getRprrssnnoGroupList("");
        }
    }

    //物件
    public void onClick(View view) {
        // Drops a click when ButtonUtils reports it as a rapid repeat, so a double tap does not
        // start two queries or two navigations.
        if (ButtonUtils.isFastDoubleClick(1)) {
            return;
        }
        //非異動
        if (view == btnExit) { //返回
            goActivity("");
        } else {
            // Every radio click lands here. The query rereads all radio states, so it does not
            // matter which button was clicked, and the current box text stays applied.
            getRprrssnnoGroupList(editFASTKEY.getText().toString());
        }
    }

    //讀取單號資料
    public void getRprrssnnoGroupList(String i_fastkey) {
        // The outer catch swallows any exception while the query is built, run or bound, and the
        // adapter set before stays on screen.
        try {
            _list_in_data = new ArrayList<HashMap<String, Object>>();
            // Inner query T selects every NA011 column plus per-row counts from related tables.
            // This lets the status filter below test those counts as plain columns of T.
            String str_main = " SELECT T.* FROM ( SELECT NA011.* ";

            // NA012 rows are matched on the row's contract keys CNTRCO and CNTRNO. NA014 and the
            // NAA tables are matched on the row's own CO, PMFCT, RVSNO and EQNO.
            str_main += "   , (SELECT COUNT(*) FROM TXD000NA012 AS NA012 WHERE NA012.CO = NA011.CNTRCO AND NA012.EGNO = NA011.CNTRNO ";
            str_main += "       ) AS CNT_NA012 ";

            str_main += "   , (SELECT COUNT(*) FROM TXD000NA014 AS NA014 WHERE NA014.CO = NA011.CO AND NA014.PMFCT = NA011.PMFCT AND NA014.RVSNO = NA011.RVSNO AND NA014.EQNO = NA011.EQNO ";
            str_main += "       ) AS CNT_NA014  ";

            str_main += "   , (SELECT COUNT(*) FROM TXD000NAA12 AS NAA12 WHERE NAA12.CO = NA011.CO AND NAA12.PMFCT = NA011.PMFCT AND NAA12.RVSNO = NA011.RVSNO AND NAA12.EQNO = NA011.EQNO ";
            str_main += "       ) AS CNT_NAA12  ";

            str_main += "   , (SELECT COUNT(*) FROM TXD000NAA13 AS NAA13 WHERE NAA13.CO = NA011.CO AND NAA13.PMFCT = NA011.PMFCT AND NAA13.RVSNO = NA011.RVSNO AND NAA13.EQNO = NA011.EQNO ";
            str_main += "       ) AS CNT_NAA13 ";

            str_main += "   , (SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE NAA14.CO = NA011.CO AND NAA14.PMFCT = NA011.PMFCT AND NAA14.RVSNO = NA011.RVSNO AND NAA14.EQNO = NA011.EQNO ";
            str_main += "       ) AS CNT_NAA14 ";

            str_main += "   FROM TXD000NA011 AS NA011 WHERE ";
            // Restricts T to the contract held in AppApplication.
            str_main += "     NA011.CNTRCO='" + _AppApplication._current_CNTRCO + "' AND NA011.CNTRNO='" + _AppApplication._current_CNTRNO + "' ";


            //快速鍵
            if (!Utils.isNull(i_fastkey)) {
                //單引號跳脫,避免破壞SQL字串
                String str_fastkey = i_fastkey.replace("'", "''");
                // Matches the text anywhere in RVSNO, EQNO or EQNM; for example "12" keeps a row
                // whose EQNO is "A123". When Utils.isNull judges the text empty, no condition is
                // added.
                str_main += "   AND ( NA011.RVSNO LIKE '%" + str_fastkey + "%' OR NA011.EQNO LIKE '%" + str_fastkey + "%' OR NA011.EQNM LIKE '%" + str_fastkey + "%' ) ";
            }
            // T is closed before the status WHERE because the count aliases exist only as columns
            // of T.
            str_main += " ) T ";

            //STATUS
            if (radioSTATUS_1.isChecked() == true) {//STATUS_1
                str_main += " WHERE T.CNT_NAA12 = 0 AND T.CNT_NAA13 = 0  ";
            }
            if (radioSTATUS_2.isChecked() == true) {//STATUS_2
                str_main += " WHERE ( T.CNT_NAA12 != 0 OR T.CNT_NAA13 != 0 ) AND T.CNT_NA012 != T.CNT_NAA12 ";
            }
            if (radioSTATUS_3.isChecked() == true) {//STATUS_3
                str_main += " WHERE T.CNT_NA012 = T.CNT_NAA12 AND T.CNT_NAA13 != 0 ";
            }

            // The sort key follows the checked SORTKD option. For CREDAT and PRODAT, this query
            // does not fix the order among rows with equal dates.
            if (radioSORTKD_1.isChecked() == true) {//RVSNO
                str_main += " ORDER BY T.CO, T.PMFCT, T.RVSNO ";
            }
            if (radioSORTKD_2.isChecked() == true) {//CREDAT
                str_main += " ORDER BY T.CREDAT ";
            }
            if (radioSORTKD_3.isChecked() == true) {//PRODAT
                str_main += " ORDER BY T.PRODAT ";
            }
            // DESC binds only to the last ORDER BY key. With the RVSNO sort, CO and PMFCT stay
            // ascending and only RVSNO is reversed within each CO and PMFCT pair.
            if (radioSORTSEQ_2.isChecked() == true) {//DESC
                str_main += " DESC ";
            }

            // Runs the finished string on the shared DBInit; the loop then walks the rows in the
            // order the SQL set.
            Cursor cursor = _AppApplication._databse.getCursorBySql(str_main);//執行查詢
            int int_row = 0;
            while (cursor.moveToNext()) {//輪巡資料
                try {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    //各欄位資料
                    String COData0 = (cursor.getBlob(cursor.getColumnIndex("CO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("CO")), "UTF8").trim());
                    String PMFCTData0 = (cursor.getBlob(cursor.getColumnIndex("PMFCT")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("PMFCT")), "UTF8").trim());
                    String RVSNO_Data0 = (cursor.getBlob(cursor.getColumnIndex("RVSNO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("RVSNO")), "UTF8").trim());
                    String EQNO_Data0 = (cursor.getBlob(cursor.getColumnIndex("EQNO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("EQNO")), "UTF8").trim());
                    String EQNM_Data0 = (cursor.getBlob(cursor.getColumnIndex("EQNM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("EQNM")), "UTF8").trim());
                    String CREDAT_Data0 = (cursor.getBlob(cursor.getColumnIndex("CREDAT")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("CREDAT")), "UTF8").trim());
                    String PRODAT_Data0 = (cursor.getBlob(cursor.getColumnIndex("PRODAT")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("PRODAT")), "UTF8").trim());
                    String RVSNM_Data0 = (cursor.getBlob(cursor.getColumnIndex("RVSNM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("RVSNM")), "UTF8").trim());
                    String MNTCO_Data0 = (cursor.getBlob(cursor.getColumnIndex("MNTCO")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("MNTCO")), "UTF8").trim());
                    String MNTDP_Data0 = (cursor.getBlob(cursor.getColumnIndex("MNTDP")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("MNTDP")), "UTF8").trim());
                    String MNTDPNM_Data0 = (cursor.getBlob(cursor.getColumnIndex("MNTDPNM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("MNTDPNM")), "UTF8").trim());
                    String MNTEMPNM_Data0 = (cursor.getBlob(cursor.getColumnIndex("MNTEMPNM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("MNTEMPNM")), "UTF8").trim());
                    //設定item(对应表中的Key)
                    item.put("CO", COData0);
                    item.put("PMFCT", PMFCTData0);
                    item.put("RVSNO", RVSNO_Data0);
                    item.put("EQNO", EQNO_Data0);
                    item.put("EQNM", EQNM_Data0);
                    // Combined keys feed single text views in the row layout; EQNO "E1" and EQNM
                    // "Pump" show as "E1 Pump".
                    item.put("EQNO_EQNM", EQNO_Data0 + " " + EQNM_Data0);
                    item.put("CREDAT", CREDAT_Data0);
                    item.put("PRODAT", PRODAT_Data0);
                    item.put("RVSNM", RVSNM_Data0);
                    item.put("MNTCO", MNTCO_Data0);
                    item.put("MNTDP", MNTDP_Data0);
                    item.put("MNTDPNM", MNTDPNM_Data0);
                    item.put("MNTCO_MNTDP", MNTCO_Data0 + " " + MNTDP_Data0 + " " + MNTDPNM_Data0);
                    item.put("MNTEMPNM", MNTEMPNM_Data0);

                    // The counts are read as plain integers because COUNT(*) yields 0 rather than
                    // NULL when nothing matches.
                    int CNT_NA012 = cursor.getInt(cursor.getColumnIndex("CNT_NA012"));
                    int CNT_NAA12 = cursor.getInt(cursor.getColumnIndex("CNT_NAA12"));
                    int CNT_NA014 = cursor.getInt(cursor.getColumnIndex("CNT_NA014"));
                    int CNT_NAA14 = cursor.getInt(cursor.getColumnIndex("CNT_NAA14"));
                    int CNT_NAA13 = cursor.getInt(cursor.getColumnIndex("CNT_NAA13"));
                    String STATUS_Data0 = "";
                    // Example: NA012=3, NAA12=3, NAA13=2 makes both tests below true, and the
                    // second assignment wins, giving 已完工. NA012=3, NAA12=1, NAA13=0 gives 施工中.
                    // NA012=3, NAA12=3, NAA13=0 passes neither test, so the label stays empty, and
                    // only the ALL filter shows that row.
                    if (CNT_NAA12 == 0 && CNT_NAA13 == 0) {
                        STATUS_Data0 = "未施工";
                    } else {
                        if (CNT_NA012 != CNT_NAA12 || (CNT_NAA13 != 0)) {
                            STATUS_Data0 = "施工中";
                        }
                        if (CNT_NA012 == CNT_NAA12 && (CNT_NAA13 != 0)) {
                            STATUS_Data0 = "已完工";
                        }
                    }
                    item.put("STATUS", STATUS_Data0);
                    // Numbering starts at 1 and counts only rows that reach this point, so a row
                    // dropped by the catch below leaves no gap. The number appears only inside the
                    // label text.
                    int_row++;
                    item.put("LBLRVSNO", "(" + int_row + ")單號：");
                    item.put("LBLEQNO_EQNM", "設備：");
                    item.put("LBLCREDAT", "開單日：");
                    item.put("LBLPRODAT", "預完日：");
                    item.put("LBLRVSNM", "說明：");
                    item.put("LABLMNTDP", "保養部門：");
                    item.put("LBLMNTEMPNM", "經辦人員：");
                    _list_in_data.add(item);
                } catch (Exception e) {
                    // A failing row shows a toast and is skipped, and the loop goes on with the
                    // next row.
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }
            // The cursor is closed once every row has been copied into maps, since the adapter
            // works only from _list_in_data.
            if (cursor != null) {
                cursor.close();
            }
            //Item(顯示內容)
            listView = findViewById(R.id.listView);
            // Keys and view ids are given in matching order, fifteen of each, with key i bound to
            // view i. Adding to one array needs its partner at the same index in the other. The
            // LBL keys carry fixed captions per row; the others carry data.
            SpecialCntrnoRprrssnAdapter adapter = new SpecialCntrnoRprrssnAdapter(
                    this,
                    _list_in_data,
                    R.layout.list_item_cntrno_rvsno_wkmgt,
                    new String[]{
                            "LBLRVSNO",
                            "LBLEQNO_EQNM",
                            "LBLCREDAT",
                            "LBLPRODAT",
                            "LBLRVSNM",

                            "LABLMNTDP",
                            "LBLMNTEMPNM",

                            "RVSNO",
                            "EQNO_EQNM",
                            "CREDAT",
                            "PRODAT",
                            "RVSNM",

                            "MNTCO_MNTDP",
                            "MNTEMPNM",

                            "STATUS"
                    },
                    new int[]{
                            R.id.lblRVSNO,
                            R.id.lblEQNO_EQNM,
                            R.id.lblCREDAT,
                            R.id.lblPRODAT,
                            R.id.lblRVSNM,

                            R.id.lblMNTDP,
                            R.id.lblMNTEMPNM,

                            R.id.txtRVSNO,
                            R.id.txtEQNO_EQNM,
                            R.id.txtCREDAT,
                            R.id.txtPRODAT,
                            R.id.txtRVSNM,

                            R.id.txtMNTDP,
                            R.id.txtMNTEMPNM,

                            R.id.txtSTATUS
                    }
            );
            listView.setAdapter(adapter);
            //此listView绑定OnItemClickListener事件
            listView.setOnItemClickListener(new CntrnoRvsnoListActivity.onItemClickListener());
        } catch (Exception e) {
            //查詢或顯示失敗時不處理
        }
    }

    //點選Item時觸發
    class onItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter set by the latest query, so the row picked is the
            // one shown, even after refiltering.
            HashMap<String, Object> selected = (HashMap<String, Object>) ((SpecialCntrnoRprrssnAdapter) parent.getAdapter()).getItem(position);
            String CO_S = selected.get("CO").toString();
            String PMFCT_S = selected.get("PMFCT").toString();
            String RVSNO_S = selected.get("RVSNO").toString();
            String EQNO_S = selected.get("EQNO").toString();
            String EQNM_S = selected.get("EQNM").toString();
            //設定值
            _AppApplication._current_RVSNO_CO = CO_S;
            _AppApplication._current_RVSNO_PMFCT = PMFCT_S;
            _AppApplication._current_RVSNO = RVSNO_S;
            _AppApplication._current_RVSNO_Index = position;
            _AppApplication._current_RVSNO_EQNO = EQNO_S;
            _AppApplication._current_RVSNO_EQNM = EQNM_S;
            //執行程式
            Intent intent = new Intent();
            intent.setClass(CntrnoRvsnoListActivity.this, NAA1ListActivity.class);
            // CLEAR_TOP reuses an NAA1ListActivity already in the task and drops what sits above
            // it. finish then removes this screen in either case.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();//結束目前的activity
        }
    }


    //----------------------------------------------------------------------
    //  Go Activity
    //----------------------------------------------------------------------
    private void goActivity(String i_flag) {
        // Exit and the back key both come here and return to CntrnoGroupListActivity, using the
        // same CLEAR_TOP and finish pattern as the item click.
        Intent intent = new Intent();
        intent.setClass(CntrnoRvsnoListActivity.this, CntrnoGroupListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        CntrnoRvsnoListActivity.this.finish();//結束目前的activity
    }

    //監聽是否點擊返回鍵
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the navigation on key down. The event is still passed to the superclass
        // afterwards, so its default back handling also runs on the finishing activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            goActivity("");
        }
        return super.onKeyDown(keyCode, event);
    }

}
