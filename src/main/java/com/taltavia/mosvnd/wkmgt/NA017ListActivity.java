/*
 * Lists notifications for the logged-in vendor and employee under an unread tab and a read tab,
 * and records reads locally. A notification in TXD000NA017 counts as read when TXD000NA018 has a
 * row whose BRRRSHTID equals its ID for the same vendor and employee. initData refreshes the
 * unread badge and then opens a tab by calling onClick on it; each tab click recounts, reloads the
 * list with the matching filter and swaps the tab backgrounds. Confirming the dialog of an unread
 * item inserts a read record and calls initData again, so the item moves to the read tab and the
 * badge drops.
 */
package com.taltavia.mosvnd.wkmgt;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.MainActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialAdapter;
import com.taltavia.mosvnd.dataexchange.Ws_na017data;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;
import com.tamsiree.rxui.view.dialog.RxDialogSure;

import java.util.ArrayList;
import java.util.HashMap;

public class NA017ListActivity extends AppCompatActivity implements View.OnClickListener {
    public AppApplication _AppApplication;
    /**
     * Rows of the current tab. Each map also holds ID and FLAG, which are not shown but are needed
     * by the item click handler.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;
    private ListView listView;
    private TextView txtUNREADCNT;
    private LinearLayout linlayREAD;
    private LinearLayout linlayUNREAD;
    private Button btnExit;

    /**
     * Last result of getTXD000NA017UnReadCnt; initData reads it to choose the tab to open.
     */
    private int _UnReadCount = 0;
    /**
     * True only between the two assignments in initData, while tab clicks are triggered by code
     * rather than by the user.
     */
    private boolean _refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_na017_list);

        initApp();                                              //MUST

        new Ws_na017data(
                this, this, NA017ListActivity.class);         //MUST
    }

    public void initApp() {                                   //MUST
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // setup form title
        getSupportActionBar().setTitle("通知");

        if (_AppApplication == null) {
            _AppApplication = ((AppApplication)this.getApplication());
        }

        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }

        // setup variables from xml
        listView = findViewById(R.id.listView);
        // The tabs are clickable layouts whose clicks are handled by this activity's onClick.
        linlayREAD = findViewById(R.id.linlayREAD);linlayREAD.setOnClickListener(this);
        linlayUNREAD = findViewById(R.id.linlayUNREAD);linlayUNREAD.setOnClickListener(this);
        txtUNREADCNT = findViewById(R.id.txtUNREADCNT);
        btnExit = findViewById(R.id.btnExit);btnExit.setOnClickListener(this);
    }

    public void initData() {

        // The count must be taken before the tab is chosen, because the choice depends on it.
        getTXD000NA017UnReadCnt();

        // Opens the UNREAD tab when anything is unread, else the READ tab. callOnClick goes
        // through onClick; this refresh is no tap, so it skips the fast-click guard.
        _refresh = true;
        // For example, with 3 unread notifications the UNREAD tab opens; with 0 the READ tab
        // opens.
        if(_UnReadCount==0) {
            // - 沒有未讀資料，以已讀資料做為預設值
            linlayREAD.callOnClick();
        }
        else {
            linlayUNREAD.callOnClick();
        }
        // Reset so that real taps go through the fast-click guard again.
        _refresh = false;

    }

    public void getTXD000NA017UnReadCnt() {
        String _sql = "";

        // The correlated subquery drops every notification that has a read record for the same
        // vendor and employee. For example, 5 notifications of which 2 are read give a badge of 3.
        _sql = "SELECT COUNT(*) AS CNT FROM TXD000NA017 ";
        _sql += "  WHERE NTIVNDNO = ? AND NTIEMPID = ? ";
        _sql += " AND ID NOT IN (SELECT BRRRSHTID FROM TXD000NA018 WHERE NTIVNDNO = TXD000NA017.NTIVNDNO AND NTIEMPID = TXD000NA017.NTIEMPID) ";
        Cursor cursor = _AppApplication._databse.getWritableDatabase().rawQuery(_sql,
                new String[]{ String.valueOf(_AppApplication._LOGIN_VNDNO), String.valueOf(_AppApplication._LOGIN_EMPID) });
        // COUNT(*) returns exactly one row, so the loop assigns the count once.
        while (cursor.moveToNext()) {
            try {
                _UnReadCount = cursor.getInt(cursor.getColumnIndex("CNT"));
            } catch (Exception e) {
                RxToast.error("UI錯誤(UI_E_003)(ListView)");
            }
        }
        cursor.close();
        // INVISIBLE hides the badge at zero but keeps its space in the layout.
        if(_UnReadCount == 0) {
            txtUNREADCNT.setVisibility(View.INVISIBLE);
        }
        else {
            txtUNREADCNT.setVisibility(View.VISIBLE);
            txtUNREADCNT.setText(_UnReadCount+"");
        }
    }

    // - i_kd : READ / UNREAD
    public void getTXD000NA017List(String i_kd) {
        try
        {
            String _sql = "";
            Cursor cursor;

            _list_in_data = new ArrayList<HashMap<String, Object>>();

            _sql = "SELECT * FROM TXD000NA017 ";
            _sql += "  WHERE NTIVNDNO = ? AND NTIEMPID = ? ";
            // Any value other than "UNREAD", as judged by Utils.isEqual, gets the read filter, so
            // the method lists either unread or read items and never both.
            if(Utils.isEqual(i_kd,"UNREAD"))
                _sql += " AND ID NOT IN (SELECT BRRRSHTID FROM TXD000NA018 WHERE NTIVNDNO = TXD000NA017.NTIVNDNO AND NTIEMPID = TXD000NA017.NTIEMPID) ";
            else
                _sql += " AND ID IN (SELECT BRRRSHTID FROM TXD000NA018 WHERE NTIVNDNO = TXD000NA017.NTIVNDNO AND NTIEMPID = TXD000NA017.NTIEMPID) ";
            _sql += " ORDER BY NTIDAT DESC ";

            cursor = _AppApplication._databse.getWritableDatabase().rawQuery(_sql,
                    new String[]{ String.valueOf(_AppApplication._LOGIN_VNDNO), String.valueOf(_AppApplication._LOGIN_EMPID) });
            int _cnt = 0;
            while (cursor.moveToNext())
            {

                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // Rows are numbered from 1 in NTIDAT-descending order; for example, the second
                    // row's NTIDAT becomes "(2) " followed by its date.
                    _cnt++;
                    String ID = cursor.getBlob(cursor.getColumnIndex("ID"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("ID")), "UTF8").trim();
                    String NTIDAT = cursor.getBlob(cursor.getColumnIndex("NTIDAT"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("NTIDAT")), "UTF8").trim();
                    String NTITITLE = cursor.getBlob(cursor.getColumnIndex("NTITITLE"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("NTITITLE")), "UTF8").trim();
                    String NTICOMT = cursor.getBlob(cursor.getColumnIndex("NTICOMT"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("NTICOMT")), "UTF8").trim();

                    // ID is stored for insertTXD000NA018, and FLAG records which tab the row came
                    // from so the dialog knows whether confirming should mark it read.
                    map.put("ID", ID);
                    map.put("NTIDAT", "("+ _cnt +") " + NTIDAT);
                    map.put("NTITITLE", NTITITLE);
                    map.put("NTICOMT", NTICOMT);
                    map.put("FLAG", i_kd); // - UNREAD / READ

                    _list_in_data.add(map);
                }
                catch (Exception e)
                {
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }
            if(cursor != null) {
                cursor.close();
            }
            listView = findViewById(R.id.listView);
            // Only the date and title appear in the row; NTICOMT is shown in the item dialog
            // instead.
            SpecialAdapter adapter = new SpecialAdapter(this, _list_in_data, R.layout.list_item_na017_ntidata,
                    new String[]{"NTIDAT", "NTITITLE"},
                    new int[]{R.id.txtNTIDAT, R.id.txtNTITITLE});
            listView.setAdapter(adapter);
            // The click listener is attached again on every reload, together with the new adapter.
            listView.setOnItemClickListener(new onItemClickListener());
        }
        catch (Exception e)
        {
            Log.d(getClass().getName(), e.getMessage().toLowerCase());
        }
    }

    public void insertTXD000NA018(String i_BRRRSHTID) {

        String _sql = "";
        _sql = "SELECT ID FROM TXD000NA018 ";
        _sql += "  WHERE ID = ? ";

        // Checks TXD000NA018 by ID alone; the insert below sets ID to the notification ID, so a
        // second call for the same notification finds the row and inserts nothing.
        int _if_insert = 1;
        Cursor rs = _AppApplication._databse.getWritableDatabase().rawQuery(_sql,
                new String[]{ String.valueOf(i_BRRRSHTID) });
        while (rs.moveToNext()) {
            _if_insert = 0;
        }
        if(rs != null) {
            rs.close();
        }

        if(_if_insert == 1) {
            // ID and BRRRSHTID both take the notification ID, and vendor and employee come from
            // the login. READDATE and TXDAT take Utils.getDate2 and Utils.getTime2 joined by a
            // space, ULMK is "N" and ULDAT is empty.
            _AppApplication._databse.getWritableDatabase().execSQL(
                    "INSERT INTO TXD000NA018 ( ID, BRRRSHTID, NTIVNDNO, NTIEMPID, READDATE, ULMK, ULDAT, TXDAT, TXEMP ) " +
                            " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?) ",
                    new Object[]{
                            String.valueOf(i_BRRRSHTID), String.valueOf(i_BRRRSHTID),
                            String.valueOf(_AppApplication._LOGIN_VNDNO), String.valueOf(_AppApplication._LOGIN_EMPID),
                            Utils.getDate2() +" "+ Utils.getTime2(), "N", "",
                            Utils.getDate2() +" "+ Utils.getTime2(), String.valueOf(_AppApplication._LOGIN_EMPID)
                    });
        }

    }

    @Override
    public void onClick(View v) {
        // The guard is skipped during initData's refresh, so a tab opened by code is never dropped
        // as a double click.
        if (!_refresh && ButtonUtils.isFastDoubleClick(1))
            return;
        else if (v == linlayREAD) {
            // The count is recomputed on every tab switch so the badge stays current; the list is
            // then reloaded with that tab's filter.
            getTXD000NA017UnReadCnt();
            getTXD000NA017List("READ");
            // The selected tab gets the focus drawable and the other tab the unfocus one.
            linlayREAD.setBackground(getResources().getDrawable(R.drawable.rectangle_na017_focus   ,this.getTheme()));
            linlayUNREAD.setBackground(getResources().getDrawable(R.drawable.rectangle_na017_unfocus ,this.getTheme()));
        }
        else if (v == linlayUNREAD) {
            getTXD000NA017UnReadCnt();
            getTXD000NA017List("UNREAD");
            linlayUNREAD.setBackground(getResources().getDrawable(R.drawable.rectangle_na017_focus    ,this.getTheme()));
            linlayREAD.setBackground(getResources().getDrawable(R.drawable.rectangle_na017_unfocus  ,this.getTheme()));
        }
        else if (v == btnExit) {
            goActivity("");
        }
    }

    // - event - list
    class onItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                                long id) {
            // The map comes from the adapter by position. Its text values are never null because
            // the loader stores an empty string for a null column, so toString cannot fail on
            // them.
            SpecialAdapter adapter = (SpecialAdapter) parent.getAdapter();
            final HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
            final String ID = map.get("ID").toString();
            final String NTIDAT = map.get("NTIDAT").toString();
            final String NTITITLE = map.get("NTITITLE").toString();
            final String NTICOMT = map.get("NTICOMT").toString();
            final String FLAG = map.get("FLAG").toString();
            final RxDialogSure rxDialogSure = new RxDialogSure(NA017ListActivity.this);
            rxDialogSure.setContent(NTICOMT);
            rxDialogSure.setSure("確定");
            rxDialogSure.setSureListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only an item from the unread tab writes a read record; confirming a read
                    // item just closes the dialog.
                    if(Utils.isEqual(FLAG,"UNREAD")) {
                        // initData then recounts and reopens a tab: UNREAD if anything is still
                        // unread, otherwise READ.
                        insertTXD000NA018(ID);
                        // - 重新整理資料
                        initData();
                    }

                    rxDialogSure.dismiss();
                }
            });
            rxDialogSure.show();

        }
    }

    public void ExitDialog() {
        goActivity("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken on key down and sent through ExitDialog; super.onKeyDown is skipped for
        // this key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ExitDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goActivity(String i_flag) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task, and
        // finish() then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //MUST
        startActivity(intent);
        finish();
    }

}
