/*
 * Shows the announcements in effect today from the local table TXD000NA016 as a numbered list,
 * newest first. initApp binds the shared AppApplication, its database and the views, and then a
 * Ws_na016data is built with this activity. getTXD000NA016List turns each matching row into a map
 * and binds the maps to the ListView through SpecialAdapter. The exit button and the back key both
 * go to MainActivity and finish this screen.
 */
package com.taltavia.mosvnd.wkmgt;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.MainActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialAdapter;
import com.taltavia.mosvnd.dataexchange.Ws_na016data;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

public class NA016ListActivity extends AppCompatActivity implements View.OnClickListener {
    public AppApplication _AppApplication;
    /**
     * Rows bound to the list, rebuilt from scratch on each load; its keys must match the from
     * array given to SpecialAdapter.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;
    private ListView listView;
    private Button btnExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_na016_list);

        initApp();                                              //MUST

        new Ws_na016data(
                this, this, NA016ListActivity.class);         //MUST
    }

    public void initApp() {                                   //MUST
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // setup form title
        getSupportActionBar().setTitle("公告資訊");

        // The application object and its database are shared, so the database is created only when
        // no earlier screen has set it, and every screen then reuses the same instance.
        if (_AppApplication == null) {
            _AppApplication = ((AppApplication)this.getApplication());
        }

        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }
        _AppApplication._PRE_ACTIVITY_NAME="NA016ListActivity";

        // setup variables from xml
        listView = findViewById(R.id.listView);
        btnExit = findViewById(R.id.btnExit);btnExit.setOnClickListener(this);
    }

    public void initData() {

        getTXD000NA016List("");

    }

    public void getTXD000NA016List(String i_fastkey) {
        try
        {
            String _sql = "";
            Cursor cursor;

            _list_in_data = new ArrayList<HashMap<String, Object>>();

            // A row shows when its effective date is on or before today and its end date is
            // strictly after today. The dates are compared as text, so this works only if
            // Utils.getDate uses the stored format.
            _sql = "SELECT * FROM TXD000NA016 WHERE EFDAT <= '"+ Utils.getDate() +"' AND DTRMNDAT > '"+ Utils.getDate() +"' " +
                    "ORDER BY PUBDAT DESC ";

            cursor = _AppApplication._databse.getCursorBySql(_sql);
            int _cnt = 0;
            while (cursor.moveToNext())
            {

                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // Rows are numbered from 1 in query order; for example, the third row's PUBDAT
                    // becomes "(3) " followed by its date.
                    _cnt++;

                    // Each column is read as bytes, decoded as UTF-8 and trimmed, and a null
                    // column becomes an empty string, so the map never holds null text.
                    String PUBDAT = cursor.getBlob(cursor.getColumnIndex("PUBDAT"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("PUBDAT")), "UTF8").trim();
                    String PUBTITLE = cursor.getBlob(cursor.getColumnIndex("PUBTITLE"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("PUBTITLE")), "UTF8").trim();
                    String PUBCOMT = cursor.getBlob(cursor.getColumnIndex("PUBCOMT"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("PUBCOMT")), "UTF8").trim();

                    map.put("PUBDAT", "("+ _cnt +") " + PUBDAT);
                    map.put("PUBTITLE", PUBTITLE);
                    map.put("PUBCOMT", PUBCOMT);

                    _list_in_data.add(map);
                }
                catch (Exception e)
                {
                    // A failure on one row shows a toast and skips only that row; the loop goes on
                    // with the next one.
                    RxToast.error("UI錯誤(UI_E_003)(ListView)");
                }
            }
            if(cursor != null) {
                cursor.close();
            }
            listView = findViewById(R.id.listView);
            // The key and view arrays pair up by position: PUBDAT goes to txtPUBDAT, PUBTITLE to
            // txtPUBTITLE and PUBCOMT to txtPUBCOMT.
            SpecialAdapter adapter = new SpecialAdapter(this, _list_in_data, R.layout.list_item_na016_pubdata,
                    new String[]{"PUBDAT", "PUBTITLE", "PUBCOMT"},
                    new int[]{R.id.txtPUBDAT, R.id.txtPUBTITLE, R.id.txtPUBCOMT});
            listView.setAdapter(adapter);
        }
        catch (Exception e)
        {
            // A failure in the query or in binding is only logged, and the list keeps whatever
            // adapter it had before.
            Log.d(getClass().getName(), e.getMessage().toLowerCase());
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that ButtonUtils reports as a rapid repeat is dropped, so a double tap cannot open
        // MainActivity twice.
        if (ButtonUtils.isFastDoubleClick(1))
            return;
        else if (v == btnExit) {
            goActivity("");
        }
    }

    private void goActivity(String i_flag) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task instead of
        // stacking a new copy, and finish() then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //MUST
        startActivity(intent);
        finish();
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

}
