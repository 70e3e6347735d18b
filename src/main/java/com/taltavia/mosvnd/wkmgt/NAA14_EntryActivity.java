/*
 * Lets a user record check values for the standards of one equipment item, whose keys (CO, PMFCT,
 * RVSNO, EQNO, MTNO, UN) are read from shared fields on AppApplication. The Select button opens a
 * dialog of MNTIT groups from TXD000NA014 with progress counts, and picking one loads that group's
 * standards, left-joined with any saved TXD000NAA14 record, into listView_STD. Tapping a standard
 * fills a TXD000NAA14Vo and opens an entry dialog showing one input chosen by the row's ATR. OK
 * calls SaveData to insert or update, reloads the list and opens the next standard. Exit and Back
 * return to NAA1ListActivity.
 */
package com.taltavia.mosvnd.wkmgt;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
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

public class NAA14_EntryActivity extends AppCompatActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener
{
    /**
     * Set in initApp from getApplication(); holds the shared database helper, the login data and
     * the current item keys that every query and insert here uses.
     */
    public AppApplication _AppApplication;
    private LinearLayout layoutNUMBER;
    private LinearLayout layoutTEXT;
    private LinearLayout layoutDATE;
    private LinearLayout layoutYN;
    private EditText editCHKRD_NUMBER;
    private EditText editCHKRD_TEXT;
    private EditText editCHKRD_DATE;
    private RadioButton radioCHKRD_Y;
    private RadioButton radioCHKRD_N;
    /**
     * Reassigned each time STD_Procedure inflates an entry dialog, so the identity checks in
     * onClick match only the buttons of the latest dialog.
     */
    private Button btnCALENDAR_DIALOG;
    private Button btnOK_DIALOG;
    /**
     * Rows behind the MNTIT chooser, each holding the raw MNTIT and the MNTIT_SHOW label with its
     * progress counts.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data_MNTIT;
    /**
     * One map per standard of the chosen MNTIT, replaced on every getNA014List_STD call;
     * autonItemSelect reads its size to know where the list ends.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data_STD = null;
    private SQLiteDatabase _sqldb;
    private TextView txtEQNO;
    private TextView txtEQNM;
    private EditText editMNTIT;
    private Button btnSELECT;
    /**
     * Chooser dialog, kept so the MNTIT item listener can dismiss it after a pick.
     */
    private AlertDialog _dialog_MNTIT;
    private View item_std_entry;
    /**
     * Entry dialog for one standard; onItemClick checks it so a second tap cannot open another
     * dialog while this one shows.
     */
    private AlertDialog _dialog_STD;
    private Button btnExit;
    private TextView txtMTNM;
    private TextView txtMTNIT_DIALOG;
    private TextView txtUN_DIALOG;
    private TextView txtMTNSTD_DIALOG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naa14_entry);
        // initApp must run first because initData reads _AppApplication, which initApp sets.
        initApp();
        initData();
    }

    /**
     * Creates the DBInit helper once for the whole application and caches it there, then opens the
     * writable database SaveData writes through.
     */
    public void initApp()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setTitle("檢查記錄輸入");
        if(_AppApplication == null)_AppApplication = ((AppApplication) getApplication());
        if(_AppApplication._databse == null) _AppApplication._databse = new DBInit(this);
        _sqldb = _AppApplication._databse.getWritableDatabase();
        _AppApplication._PRE_ACTIVITY_NAME = "NAA14_EntryActivity";
        // Holds the layout's list until onClick replaces it with the list inside the chooser
        // dialog.
        this.listView_MNTIT = this.findViewById(R.id.listView_MNTIT);
        this.txtEQNO = this.findViewById(R.id.txtEQNO);
        this.txtEQNM = this.findViewById(R.id.txtEQNM);
        this.txtMTNM = this.findViewById(R.id.txtMTNM);
        this.editMNTIT = this.findViewById(R.id.editMNTIT);
        this.btnSELECT = this.findViewById(R.id.btnSELECT);
        this.btnSELECT.setOnClickListener(this);
        this.btnExit = this.findViewById(R.id.btnExit);
        this.btnExit.setOnClickListener(this);
    }

    /**
     * Fills the header from the current item keys; txtMTNM shows MTNO and MTNM on two lines.
     */
    public void initData()
    {
        this.txtEQNO.setText(_AppApplication._current_RVSNO_EQNO);
        this.txtEQNM.setText(_AppApplication._current_RVSNO_EQNM);
        this.txtMTNM.setText(_AppApplication._current_RVSNO_MTNO+"\n"+_AppApplication._current_RVSNO_MTNM);
    }


    @Override
    public void onClick(View v)
    {
        // Every click goes through ButtonUtils.isFastDoubleClick(1) first, so a quick repeated tap
        // is dropped before any branch runs.
        if (ButtonUtils.isFastDoubleClick(1))  return;
        if(v == btnSELECT )
        {
            // Inflates a new chooser view and reloads the list from the database on every open, so
            // the progress counts include values saved since the last open.
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_naa14_mntit_choose, null);
            this._list_in_data_MNTIT = new ArrayList<HashMap<String, Object>>();
            getNA014List_MNTIT("");

            this.listView_MNTIT = view.findViewById(R.id.listView_MNTIT);
            // Built after getNA014List_MNTIT returns, so the adapter binds to the list that method
            // created and filled, showing only MNTIT_SHOW.
            SimpleAdapter simpleAdapter = new SimpleAdapter(
                    this,
                    this._list_in_data_MNTIT,
                    R.layout.list_item_naa14_mntit,
                    new String[]{"MNTIT_SHOW"},
                    new int[]{R.id.txtMNTIT});
            this.listView_MNTIT.setAdapter(simpleAdapter);
            this.listView_MNTIT.setSelected(true);
            this.listView_MNTIT.setOnItemClickListener(new onItemClickListener_ChooseMNTIT());
            _dialog_MNTIT = (new AlertDialog.Builder(this)).create();
            _dialog_MNTIT.setTitle("檢查表挑選");
            _dialog_MNTIT.setView(view);
            _dialog_MNTIT.show();
        }
        if(v == btnCALENDAR_DIALOG)
        {
            final Calendar calendar = Calendar.getInstance();
            // Opens the picker at today's date; the chosen date arrives in onDateSet.
            DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        }

        if(v == btnOK_DIALOG) {
            // Only a successful save closes the dialog. The list is reloaded before
            // autonItemSelect so the saved row now carries its ID_NAA14, and reopening it later
            // gives an EDIT instead of a second insert.
            if( SaveData() )
            {
                _dialog_STD.dismiss();
                getNA014List_STD(editMNTIT.getText().toString());
                autonItemSelect();
            }
        }
        if(v == btnExit) goActivity("");
    }

    /**
     * Position in listView_STD of the standard being edited; set by STD_Procedure and advanced by
     * autonItemSelect.
     */
    private int _STD_LIST_CURRENT_INDEX = 0;

    /**
     * Item listener for the standards list; getNA014List_STD attaches a new one on each load.
     */
    class onItemClickListener_ChooseSTD implements AdapterView.OnItemClickListener, View.OnClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Ignores taps while an entry dialog is open.
            if(_dialog_STD != null && _dialog_STD.isShowing()) return;

            SimpleAdapter selAdapter = (SimpleAdapter) parent.getAdapter();
            HashMap<String, Object> item = (HashMap<String, Object>) selAdapter.getItem(position);
            // STD_Procedure looks the row up again by position from listView_STD's adapter.
            STD_Procedure(position);
        }

        /**
         * Mirrors the date and OK branches of the activity's onClick for the same two buttons,
         * with the same double-click guard.
         */
        @Override
        public void onClick(View v)
        {
            if (ButtonUtils.isFastDoubleClick(1))  return;
            if(v == NAA14_EntryActivity.this.btnCALENDAR_DIALOG)
            {
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(NAA14_EntryActivity.this,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }

            if(v == NAA14_EntryActivity.this.btnOK_DIALOG) {
                if( NAA14_EntryActivity.this.SaveData() )
                {
                    NAA14_EntryActivity.this._dialog_STD.dismiss();
                    getNA014List_STD(editMNTIT.getText().toString());
                    autonItemSelect();
                }
            }
        }
    }


    private ListView listView_MNTIT;
    private ListView listView_STD;
    /**
     * Either "ADD" or "EDIT"; set in STD_Procedure from whether the row has a saved ID, and read
     * by SaveData to choose INSERT or UPDATE.
     */
    private String _ACTION_FLAG = "ADD";
    /**
     * Record being edited, built in STD_Procedure; SaveData adds CHKRD and writes it.
     */
    private TXD000NAA14Vo _TXD000NAA14Vo = null;


    /**
     * Handles a pick in the MNTIT chooser.
     */
    class onItemClickListener_ChooseMNTIT implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            SimpleAdapter selAdapter = (SimpleAdapter) parent.getAdapter();
            HashMap<String, Object> itemL = (HashMap<String, Object>) selAdapter.getItem(position);
            String MNTIT = itemL.get("MNTIT").toString();
            // Stores the raw MNTIT, not the label with counts, because later reloads after a save
            // read editMNTIT as their query key.
            editMNTIT.setText(MNTIT);
            _dialog_MNTIT.dismiss();
            getNA014List_STD( MNTIT );
        }

    }

    /**
     * Groups the current item's standards by MNTIT. CNT is the number of NA014 rows in the group;
     * CNT_NAA14 is a subquery count of TXD000NAA14 rows with the same MNTIT and all six keys.
     * Example: CNT 5 and CNT_NAA14 2 give the label "MNTIT  ( 2 / 5 )"; CNT 5 and CNT_NAA14 5, or
     * more, give the all-done label.
     */
    private void getNA014List_MNTIT(String i_key)
    {
        this._list_in_data_MNTIT = new ArrayList<HashMap<String, Object>>();
        String sql = "";
        sql += "SELECT DISTINCT NA014.MNTIT , COUNT(*) AS CNT  "
                + " , (SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE NAA14.MNTIT = NA014.MNTIT  " ;
        sql += "   AND NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO ";
        sql += "   AND NAA14.MTNO = NA014.MTNO AND NAA14.UN = NA014.UN ) AS CNT_NAA14 ";
        sql += " FROM TXD000NA014 AS NA014 ";
        // Any exception ends the fill; rows added before it stay in the list and no message is
        // shown.
        try{
            sql += "   WHERE NA014.CO = '" + this._AppApplication._current_RVSNO_CO + "' AND NA014.PMFCT = '" + this._AppApplication._current_RVSNO_PMFCT +"'"
                + " AND NA014.RVSNO='" + this._AppApplication._current_RVSNO + "' AND NA014.EQNO='" + this._AppApplication._current_RVSNO_EQNO + "' ";
            sql += "   AND NA014.MTNO = '" + this._AppApplication._current_RVSNO_MTNO + "' AND NA014.UN = '" + this._AppApplication._current_RVSNO_UN + "' ";
            sql += "  GROUP BY NA014.MNTIT ";
            sql += "  ORDER BY NA014.MNTIT ";
            // Text columns are read as blobs, decoded as UTF-8 and trimmed; a null blob becomes
            // "".
            Cursor cursor = this._AppApplication._databse.getCursorBySql(sql);
            while (cursor.moveToNext()) {
                HashMap<String, Object> item1 = new HashMap<String, Object>();
                String MNTIT = (cursor.getBlob(cursor.getColumnIndex("MNTIT")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("MNTIT")), "UTF8").trim();
                int CNT = cursor.getInt(cursor.getColumnIndex("CNT"));
                int CNTNAA14 = cursor.getInt(cursor.getColumnIndex("CNT_NAA14"));
                String MNTIT_Show = "" ;

                // show progress (entered / total) or "all done"
                if( CNT - CNTNAA14 > 0 ) MNTIT_Show += "  ( " + CNTNAA14 + " / " + CNT + " )";
                else MNTIT_Show += "  (全數完成)";
                item1.put("MNTIT", MNTIT);
                item1.put("MNTIT_SHOW", MNTIT + MNTIT_Show );
                this._list_in_data_MNTIT.add(item1);
            }
            // The cursor is closed only after the loop has read every row.
            if (cursor != null) {
                cursor.close();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Loads one row per standard of MNTIT i_key for the current item. The LEFT JOIN keeps
     * standards with no TXD000NAA14 record, whose CHKRD and ID_NAA14 then come back null and are
     * turned into "". The join matches on MNTIT, STD and all six keys.
     */
    private void getNA014List_STD(String i_key)
    {
        this._list_in_data_STD = new ArrayList<HashMap<String, Object>>();
        String sql = "";
        // Counts rows from 1 for the "(n)" label shown before each standard.
        int index = 0;
        try
        {
            sql += "SELECT NA014.*, NAA14.CHKRD, NAA14.ID AS ID_NAA14 FROM TXD000NA014 AS NA014 ";
            sql += " LEFT JOIN TXD000NAA14 AS NAA14 ON NAA14.MNTIT = NA014.MNTIT "
                +  "AND NAA14.STD = NA014.STD ";
            sql += "   AND NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO ";
            sql += "   AND NAA14.MTNO = NA014.MTNO AND NAA14.UN = NA014.UN ";
            // Doubles single quotes in the key so a MNTIT holding a quote still gives a valid SQL
            // literal.
            sql += " WHERE NA014.MNTIT='"+String.valueOf(i_key).replace("'", "''")+"' ";
            sql += "   AND NA014.CO = '" + this._AppApplication._current_RVSNO_CO + "' AND NA014.PMFCT = '" + this._AppApplication._current_RVSNO_PMFCT +"'"
                + " AND NA014.RVSNO='" + this._AppApplication._current_RVSNO + "' AND NA014.EQNO='" + this._AppApplication._current_RVSNO_EQNO + "' ";
            sql += "   AND NA014.MTNO = '" + this._AppApplication._current_RVSNO_MTNO + "' AND NA014.UN = '" + this._AppApplication._current_RVSNO_UN + "' ";

            // Sorting by STD fixes the row order that positions, and so autonItemSelect, step
            // through.
            sql += "  ORDER BY NA014.MNTIT, NA014.STD ";

            Cursor cursor = this._AppApplication._databse.getCursorBySql(sql);

            while (cursor.moveToNext()) {
                HashMap<String, Object> itemL = new HashMap<String, Object>();
                index++;

                String ID_NAA14 = (cursor.getBlob(cursor.getColumnIndex("ID_NAA14")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("ID_NAA14")), "UTF8").trim();

                String RDFRMNO = (cursor.getBlob(cursor.getColumnIndex("RDFRMNO")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("RDFRMNO")), "UTF8").trim();

                String RDFRMNM = (cursor.getBlob(cursor.getColumnIndex("RDFRMNM")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("RDFRMNM")), "UTF8").trim();

                String EQTYPE = (cursor.getBlob(cursor.getColumnIndex("EQTYPE")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("EQTYPE")), "UTF8").trim();

                String EQKD = (cursor.getBlob(cursor.getColumnIndex("EQKD")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("EQKD")), "UTF8").trim();

                String RGNID = (cursor.getBlob(cursor.getColumnIndex("RGNID")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("RGNID")), "UTF8").trim();

                String PARTNM = (cursor.getBlob(cursor.getColumnIndex("PARTNM")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("PARTNM")), "UTF8").trim();

                String MNTIT = (cursor.getBlob(cursor.getColumnIndex("MNTIT")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("MNTIT")), "UTF8").trim();

                String STD = (cursor.getBlob(cursor.getColumnIndex("STD")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("STD")), "UTF8").trim();

                String CHKRD = (cursor.getBlob(cursor.getColumnIndex("CHKRD")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("CHKRD")), "UTF8").trim();

                String UN = (cursor.getBlob(cursor.getColumnIndex("UN")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("UN")), "UTF8").trim();

                String CHKSTD = (cursor.getBlob(cursor.getColumnIndex("CHKSTD")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("CHKSTD")), "UTF8").trim();

                String ATR = (cursor.getBlob(cursor.getColumnIndex("ATR")) == null) ? ""
                        : new String(cursor.getBlob(cursor.getColumnIndex("ATR")), "UTF8").trim();

                // SORT, IT, LL and UPL go with the other columns into a new TXD000NAA14 row.
                for (String col : new String[]{"SORT", "IT", "LL", "UPL"}) {
                    itemL.put(col, (cursor.getBlob(cursor.getColumnIndex(col)) == null) ? ""
                            : new String(cursor.getBlob(cursor.getColumnIndex(col)), "UTF8").trim());
                }

                itemL.put("ID_NAA14", ID_NAA14);
                itemL.put("RDFRMNO", RDFRMNO);
                itemL.put("RDFRMNM", RDFRMNM);
                itemL.put("EQTYPE", EQTYPE);
                itemL.put("EQKD", EQKD);
                itemL.put("RGNID", RGNID);
                itemL.put("PARTNM", PARTNM);
                itemL.put("MNTIT", MNTIT);
                itemL.put("STD", STD);
                itemL.put("UN", UN);
                itemL.put("CHKSTD", CHKSTD);
                itemL.put("ATR", ATR);
                // An empty CHKRD is shown as the placeholder label; STD_Procedure turns that label
                // back into "" before filling the inputs.
                itemL.put("CHKRD", (Utils.isNull(CHKRD))?"尚未輸入": CHKRD );
                // Example: the third row gets the label "(3)" followed by the standard prefix.
                itemL.put("LBLSTD", "(" + index + ")" + "基準:");
                this._list_in_data_STD.add(itemL);
            }
            if (cursor != null) {
                cursor.close();
            }

            // Binds to the standards list in the activity layout; a new adapter on each load means
            // positions always refer to the freshly read rows.
            this.listView_STD = findViewById(R.id.listView_STD);
            SimpleAdapter simpleAdapter = new SimpleAdapter(
                    this,
                    this._list_in_data_STD,
                    R.layout.list_item_naa14_std,
                    new String[]{"LBLSTD", "STD", "CHKRD", "UN"},
                    new int[]{
                            R.id.lblSTD,
                            R.id.txtSTD,
                            R.id.txtCHKRD,
                            R.id.txtUN
                    });
            this.listView_STD.setAdapter(simpleAdapter);
            this.listView_STD.setSelected(true);
            this.listView_STD.setOnItemClickListener(new onItemClickListener_ChooseSTD());
        }
        catch (Exception ex)
        {


        }

    }

    /**
     * Input type of the standard in the open dialog, kept for SaveData to pick which widget to
     * read.
     */
    private String _ATR = "";
    /**
     * Opens the entry dialog for row idx_item of listView_STD's adapter and prepares
     * _TXD000NAA14Vo for SaveData.
     */
    private void STD_Procedure(int idx_item)
    {
        this._STD_LIST_CURRENT_INDEX = idx_item ;
        SimpleAdapter selAdapter = (SimpleAdapter) this.listView_STD.getAdapter();
        HashMap<String, Object> itemL = (HashMap<String, Object>) selAdapter.getItem(idx_item);
        String ID_NAA14 = itemL.get("ID_NAA14").toString();

        // A row with no saved record gets a new ID: the MD5 of the current time string, employee
        // id and device serial, upper-cased. A row with an ID keeps it, so the UPDATE in SaveData
        // targets that record.
        if(Utils.isNull(ID_NAA14) || Utils.isEqual(ID_NAA14, ""))
        {
            // new record: derive the ID from current time, employee id and device serial
            _ACTION_FLAG = "ADD";
            String idSource = RxTimeTool.getCurTimeString() + _AppApplication._LOGIN_EMPID +  _AppApplication._UNIQUE_SERIAL_NUMBE;
            ID_NAA14 = RxTool.Md5(idSource).toUpperCase();
        }
        else
        {
            _ACTION_FLAG = "EDIT";
        }

        String RDFRMNO = itemL.get("RDFRMNO").toString();
        String RDFRMNM = itemL.get("RDFRMNM").toString();
        String EQTYPE = itemL.get("EQTYPE").toString();
        String EQKD = itemL.get("EQKD").toString();
        String RGNID = itemL.get("RGNID").toString();
        String PARTNM = itemL.get("PARTNM").toString();
        String MNTIT = itemL.get("MNTIT").toString();
        String STD = itemL.get("STD").toString();
        String CHKRD = itemL.get("CHKRD").toString();
        String UN = itemL.get("UN").toString();
        String CHKSTD = itemL.get("CHKSTD").toString();
        String ATR = itemL.get("ATR").toString();
        this._TXD000NAA14Vo = new TXD000NAA14Vo();
        this._TXD000NAA14Vo.setID(ID_NAA14);
        this._TXD000NAA14Vo.setCO(this._AppApplication._current_RVSNO_CO);
        this._TXD000NAA14Vo.setPMFCT(this._AppApplication._current_RVSNO_PMFCT);
        this._TXD000NAA14Vo.setRVSNO(this._AppApplication._current_RVSNO);
        this._TXD000NAA14Vo.setEQNO(this._AppApplication._current_RVSNO_EQNO);
        // UN is set again further down from the row's UN, and that later value is what SaveData
        // writes; the query's WHERE clause already ties it to _current_RVSNO_UN.
        this._TXD000NAA14Vo.setUN(this._AppApplication._current_RVSNO_UN);
        this._TXD000NAA14Vo.setRDFRMNO(RDFRMNO);
        this._TXD000NAA14Vo.setRDFRMNM(RDFRMNM);
        this._TXD000NAA14Vo.setPARTNM(PARTNM);
        this._TXD000NAA14Vo.setMNTIT(MNTIT);
        this._TXD000NAA14Vo.setSTD(STD);
        this._TXD000NAA14Vo.setUN(UN);
        this._TXD000NAA14Vo.setATR(ATR);
        // SORT, IT, LL and UPL are read here because the INSERT in SaveData writes them.
        this._TXD000NAA14Vo.setSORT(itemL.get("SORT").toString());
        this._TXD000NAA14Vo.setIT(itemL.get("IT").toString());
        this._TXD000NAA14Vo.setLL(itemL.get("LL").toString());
        this._TXD000NAA14Vo.setUPL(itemL.get("UPL").toString());
        this._ATR = ATR;


        // Each call inflates a new dialog view and rebinds the input fields, so SaveData and
        // onDateSet act on the widgets of the dialog now open.
        this.item_std_entry = LayoutInflater.from(this).inflate(R.layout.dialog_naa14_std_entry, null);
        this.txtMTNIT_DIALOG = item_std_entry.findViewById(R.id.txtMTNIT_DIALOG);
        this.txtMTNSTD_DIALOG = item_std_entry.findViewById(R.id.txtMTNSTD_DIALOG);
        this.txtUN_DIALOG = item_std_entry.findViewById(R.id.txtUN_DIALOG);

        layoutNUMBER = item_std_entry.findViewById(R.id.layoutNUMBER);
        layoutTEXT = item_std_entry.findViewById(R.id.layoutTEXT);
        layoutDATE = item_std_entry.findViewById(R.id.layoutDATE);
        layoutYN = item_std_entry.findViewById(R.id.layout_5_YN);

        editCHKRD_NUMBER = item_std_entry.findViewById(R.id.editCHKRD_NUMBER);
        editCHKRD_TEXT = item_std_entry.findViewById(R.id.editCHKRD_TEXT);
        editCHKRD_DATE = item_std_entry.findViewById(R.id.editCHKRD_DATE);
        radioCHKRD_Y = item_std_entry.findViewById(R.id.radioCHKRD_5_Y);
        radioCHKRD_N = item_std_entry.findViewById(R.id.radioCHKRD_5_N);

        this.btnCALENDAR_DIALOG = item_std_entry.findViewById(R.id.btnCALENDAR_DIALOG);
        this.btnCALENDAR_DIALOG.setOnClickListener(this);
        this.btnOK_DIALOG = item_std_entry.findViewById(R.id.btnOK_DIALOG);
        this.btnOK_DIALOG.setOnClickListener(this);
        // Turns the placeholder label back into an empty value so a standard with no saved value
        // opens with blank inputs.
        if(Utils.isEqual(CHKRD, "尚未輸入")) CHKRD = "";
        this.txtMTNIT_DIALOG.setText(MNTIT);
        this.txtMTNSTD_DIALOG.setText(STD);
        this.txtUN_DIALOG.setText(UN);

        // Of the four input layouts, the one whose type equals ATR is made visible with
        // WRAP_CONTENT height and filled with CHKRD. The others are set INVISIBLE and given height
        // 0, because INVISIBLE alone would still take up space. Example: ATR "DATE" shows only
        // layoutDATE with the saved date; an ATR matching none of the four hides all of them.
        LinearLayout.LayoutParams _LayoutParams_NUMBER = (LinearLayout.LayoutParams) this.layoutNUMBER.getLayoutParams();
        LinearLayout.LayoutParams _LayoutParams_TEXT = (LinearLayout.LayoutParams) this.layoutTEXT.getLayoutParams();
        LinearLayout.LayoutParams _LayoutParams_DATE = (LinearLayout.LayoutParams) this.layoutDATE.getLayoutParams();
        LinearLayout.LayoutParams _LayoutParams_YN = (LinearLayout.LayoutParams) this.layoutYN.getLayoutParams();

        if(Utils.isEqual(ATR, "NUMBER"))
        {
            this.layoutNUMBER.setVisibility(View.VISIBLE);
            _LayoutParams_NUMBER.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.layoutNUMBER.setLayoutParams(_LayoutParams_NUMBER);
            this.editCHKRD_NUMBER.setText(CHKRD);
        }
        else
        {
            this.layoutNUMBER.setVisibility(View.INVISIBLE);
            _LayoutParams_NUMBER.height = 0;
            this.layoutNUMBER.setLayoutParams(_LayoutParams_NUMBER);
        }
        if(Utils.isEqual(ATR, "TEXT"))
        {
            this.layoutTEXT.setVisibility(View.VISIBLE);
            _LayoutParams_TEXT.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.layoutTEXT.setLayoutParams(_LayoutParams_TEXT);
            this.editCHKRD_TEXT.setText(CHKRD);
        }
        else
        {
            this.layoutTEXT.setVisibility(View.INVISIBLE);
            _LayoutParams_TEXT.height = 0;
            this.layoutTEXT.setLayoutParams(_LayoutParams_TEXT);
        }
        if(Utils.isEqual(ATR, "DATE"))
        {
            this.layoutDATE.setVisibility(View.VISIBLE);
            _LayoutParams_DATE.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.layoutDATE.setLayoutParams(_LayoutParams_DATE);
            this.editCHKRD_DATE.setText(CHKRD);
        }
        else
        {
            this.layoutDATE.setVisibility(View.INVISIBLE);
            _LayoutParams_DATE.height = 0;
            this.layoutDATE.setLayoutParams(_LayoutParams_DATE);
        }
        if(Utils.isEqual(ATR, "YN"))
        {
            this.layoutYN.setVisibility(View.VISIBLE);
            _LayoutParams_YN.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.layoutYN.setLayoutParams(_LayoutParams_YN);
            // In YN mode "Y" checks Y, and any other value, including an empty one, checks N.
            if(Utils.isEqual(CHKRD, "Y")) this.radioCHKRD_Y.setChecked(true);
            else this.radioCHKRD_N.setChecked(true);
        }
        else
        {
            this.layoutYN.setVisibility(View.INVISIBLE);
            _LayoutParams_YN.height = 0;
            this.layoutYN.setLayoutParams(_LayoutParams_YN);
        }


        // A new AlertDialog is built on every call; _dialog_STD points at it so OK can dismiss it.
        _dialog_STD = (new AlertDialog.Builder(this)).create();
        _dialog_STD.setTitle("檢查值輸入");
        _dialog_STD.setView(this.item_std_entry);
        _dialog_STD.show();
    }

    /**
     * Opens the next standard after a save, if there is one. Example: with 3 rows and index 1, 2 <
     * 3, so row 2 opens; at index 2, 3 < 3 fails and nothing opens.
     */
    private void autonItemSelect()
    {
        if( (_STD_LIST_CURRENT_INDEX + 1) < _list_in_data_STD.size() )
        {
            _STD_LIST_CURRENT_INDEX++;
            // Scrolls the list to the row whose dialog is about to open.
            listView_STD.setSelection(_STD_LIST_CURRENT_INDEX);
            this.STD_Procedure(_STD_LIST_CURRENT_INDEX);
        }
    }

    /**
     * Writes the picked date into editCHKRD_DATE as yyyyMMdd. monthOfYear counts from 0, so 1 is
     * added. Example: monthOfYear 2 and dayOfMonth 7 give MM "03" and DD "07".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
    {
        String YY = "" + year;
        String MM = "" + (monthOfYear + 1);
        String DD = "" + dayOfMonth;

        if( (monthOfYear + 1) < 10 ) MM = "0" + (monthOfYear + 1);
        if( (dayOfMonth) < 10 ) DD = "0" + (dayOfMonth);

        String date_str = YY + MM + DD;
        this.editCHKRD_DATE.setText(date_str);
    }



    /**
     * Reads the value from the input that matches _ATR and writes the record. It returns true on
     * success and false on an empty value or a failed statement, and the callers close the dialog
     * only on true.
     */
    public boolean  SaveData()
    {
        String sql = "";
        String _CHKRD = "";
        try {

            // If _ATR matches none of the four types, _CHKRD stays "" and goes to the empty-value
            // check.
            if (Utils.isEqual(this._ATR, "NUMBER")) _CHKRD = this.editCHKRD_NUMBER.getText().toString();
            if (Utils.isEqual(this._ATR, "TEXT")) _CHKRD = this.editCHKRD_TEXT.getText().toString();
            if (Utils.isEqual(this._ATR, "DATE")) _CHKRD = this.editCHKRD_DATE.getText().toString();
            if (Utils.isEqual(this._ATR, "YN"))
            {
                if (this.radioCHKRD_Y.isChecked()) _CHKRD = "Y";
                else _CHKRD = "N";
            }

            // A value that Utils.isNull reports as empty is refused with a warning, leaving the
            // dialog open for another try; YN mode always yields "Y" or "N".
            if (Utils.isNull(_CHKRD)) {
                RxToast.warning("[檢查值]不可空白!!", Toast.LENGTH_LONG);
                return false;
            }
            _TXD000NAA14Vo.setCHKRD(_CHKRD);
            Object[] bindArgs;
            // A standard with no record gets a new row under the ID STD_Procedure made, with the
            // item's MTNO that the joins above match on; a recorded one has its value updated.
            if (Utils.isEqual(_ACTION_FLAG, "ADD")) {
                // The 23 placeholders bind in the order of the column list, so a column added to
                // one list must be added at the same place in bindArgs. ULMK starts as "N", ULDAT
                // as "", TXEMP as the login employee, and TXDAT as the current date and time.
                sql = "INSERT INTO TXD000NAA14 (ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, RDFRMNM, PARTNM, MNTIT, STD, LL, UPL, UN, ATR, CHKRD, VNDNO, ULMK, ULDAT, TXEMP, TXDAT, MTNO ) "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
                bindArgs = new Object[]{ _TXD000NAA14Vo.getID(), _TXD000NAA14Vo.getCO(), _TXD000NAA14Vo.getPMFCT(), _TXD000NAA14Vo.getRVSNO(), _TXD000NAA14Vo.getEQNO(), _TXD000NAA14Vo.getRDFRMNO(), _TXD000NAA14Vo.getSORT(), _TXD000NAA14Vo.getIT(), _TXD000NAA14Vo.getRDFRMNM(), _TXD000NAA14Vo.getPARTNM(), _TXD000NAA14Vo.getMNTIT(), _TXD000NAA14Vo.getSTD(), _TXD000NAA14Vo.getLL(), _TXD000NAA14Vo.getUPL(), _TXD000NAA14Vo.getUN(), _TXD000NAA14Vo.getATR(), _TXD000NAA14Vo.getCHKRD(), _AppApplication._LOGIN_VNDNO, "N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2(), _AppApplication._current_RVSNO_MTNO };
            } else {
                // An edit changes only the value, the vendor, the employee and the timestamp of
                // the record with this ID.
                sql = "UPDATE TXD000NAA14 SET CHKRD = ?, VNDNO = ?, TXEMP = ?, TXDAT = ? WHERE ID = ? ";
                bindArgs = new Object[]{ _TXD000NAA14Vo.getCHKRD(), _AppApplication._LOGIN_VNDNO, _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2(), _TXD000NAA14Vo.getID() };
            }
            // Arguments are bound through execSQL rather than joined into the SQL text; any
            // exception lands in the catch below, which shows an error toast and returns false.
            _sqldb.execSQL(sql, bindArgs);

            return true;
        }
        catch (Exception ex) {
            RxToast.error("存檔失敗!!(DT_E_006)");
            return false;
        }

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing NAA1ListActivity in the task and clears the
     * activities above it, and finish() removes this screen.
     */
    private void goActivity(String i_flag)
    {
        Intent intent = new Intent();
        intent.setClass(NAA14_EntryActivity.this, NAA1ListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is sent to goActivity instead of super, with the same double-click guard as the
        // buttons; super still handles every other key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!ButtonUtils.isFastDoubleClick(1))
            {
                goActivity("");
            }

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
