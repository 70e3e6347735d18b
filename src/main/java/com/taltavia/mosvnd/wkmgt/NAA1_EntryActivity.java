/*
 * Edits one repair-item record for the current contract and item: a header row in TXD000NAA11 plus
 * coefficient detail rows in TXD000NAA12, with photo thumbnails from TXD000NAA13 and a
 * check-record status from TXD000NA014 and TXD000NAA14. onCreate runs initApp to bind the views,
 * then initData to fill them from the shared AppApplication state. That state's _ENTRY_FLAG picks
 * the add, edit, view or delete behaviour. onStart then restores values parked in
 * _current_TXD000NAA11Vo when the user comes back from the photo or check screens. The coefficient
 * dialog fills the shared _current_RVCOEF_CHKLIST map, which SaveData turns into detail rows.
 * Leaving goes through ExitDialog, which compares the form with the snapshot from setPrevValue to
 * decide whether to offer saving.
 */
package com.taltavia.mosvnd.wkmgt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.SpecialRvcoefAdapter;
import com.taltavia.mosvnd.camera.ImageGalleryActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.RxImageTool;
import com.tamsiree.rxkit.RxTimeTool;
import com.tamsiree.rxkit.RxTool;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The activity itself is the click listener for the three photo tiles and the check-record button.
 * Every other button has its own inner listener class.
 */
public class NAA1_EntryActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnExit,btnSAVE,btnDEL;
    private Button btnCHKRD;
    private Button btnRVCOEFID;
    /**
     * Hidden in the layout by default as far as this code goes; initData makes it visible only
     * when the stored header lock is "Y".
     */
    private TextView txtULMKMSG;
    /**
     * One photo tile per KDCLASS letter A, B and C. initData sets each tile's background to the
     * first readable image of that class, and tapping a tile opens the gallery for that class.
     */
    private TextView txtACGPEENM_A;
    private TextView txtACGPEENM_B;
    private TextView txtACGPEENM_C;

    private EditText editFTFEMPNAME;
    private EditText editRWKDAT;
    private EditText editRWKIT;
    private EditText editRWKITNM;
    private EditText editQTY;
    private EditText editUN;
    /**
     * Holds the total coefficient. editRVCOEFLIST holds the "comment/value" pairs that make up
     * that total, joined by "; ".
     */
    private EditText editRVCOEF;
    private EditText editRVCOEFLIST;
    private    EditText editCOMT;

    /**
     * Snapshot that setPrevValue takes after loading and after each save. Only quantity and total
     * coefficient are compared, so edits to the comment field alone never count as unsaved
     * changes.
     */
    private String prev_QTY="";
    private String prev_RVCOEF="";
    //主檔是否鎖定
    private String _NAA11_ULMK="N";
    //明細有N筆
    private int _NAA12_CNT=0;
    //明細有未鎖定
    private int _NAA12_ULMK_N_CNT=0;

    /**
     * Application-wide state shared with the other screens: the current contract and item keys,
     * the login identity, the database helper and the entry flag.
     */
    public AppApplication _AppApplication;
    /**
     * Rows from TXD000NA013 for the coefficient picker, rebuilt by getNA013List each time the
     * picker opens. Each map holds the string keys RVCOEFID, RVCOMT and RVCOEF.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;
    /**
     * The open coefficient picker, kept so onclick_BtnOK can dismiss it.
     */
    private AlertDialog _dialog;
    /**
     * The list inside the picker; onclick_BtnOK reads the checked state back through its adapter.
     */
    private ListView item_listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naa1_entry);
        // initApp has to run before initData, because initData writes into the views and uses
        // _AppApplication, both set up by initApp.
        initApp();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreate on every start. When the flag is UPDATE, the values onClick
        // parked before opening another screen replace what initData loaded. Nothing in this class
        // resets the flag, so the parked values apply again on later starts as well.
        if(Utils.isEqual(_AppApplication._current_TXD000NAA11Vo.getFLAG(),"UPDATE")) {
            editQTY.setText(_AppApplication._current_TXD000NAA11Vo.getQTY());
            editRVCOEF.setText(_AppApplication._current_TXD000NAA11Vo.getRVCOEF());
            editRVCOEFLIST.setText(_AppApplication._current_TXD000NAA11Vo.getRVCOEFLIST());
            editCOMT.setText(_AppApplication._current_TXD000NAA11Vo.getCOMT());
        }
    }


    /***
     *  初始化APP元件
     */
    public void initApp() {
        // Keeps the soft keyboard closed when the screen opens, even though the first field is
        // editable.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("修復項目輸入");

        // Fetched once from the Application object; every screen that casts getApplication()
        // shares the same instance.
        if (_AppApplication == null)
            _AppApplication = (AppApplication) this.getApplication();

        // The database helper is created only on first use and then shared through the application
        // object.
        if (_AppApplication._databse == null)
            _AppApplication._databse = new DBInit(this);

        // Records this screen as the previous one for other screens that read _PRE_ACTIVITY_NAME.
        _AppApplication._PRE_ACTIVITY_NAME="NAA1_EntryActivity";

        editFTFEMPNAME = findViewById(R.id.editFTFEMPNAME);

        editRWKDAT = findViewById(R.id.editRWKDAT);
        editRWKIT = findViewById(R.id.editRWKIT);
        editRWKITNM = findViewById(R.id.editRWKITNM);
        editQTY = findViewById(R.id.editQTY);
        editUN = findViewById(R.id.editUN);
        editRVCOEF = findViewById(R.id.editRVCOEF);
        editRVCOEFLIST = findViewById(R.id.editRVCOEFLIST);
        editCOMT = findViewById(R.id.editCOMT);

        btnRVCOEFID = findViewById(R.id.btnRVCOEFID);
        btnRVCOEFID.setOnClickListener(new onclick_BtnRVCOEFID());

        txtACGPEENM_A = findViewById(R.id.txtACGPEENM_A);
        txtACGPEENM_A.setOnClickListener(this);
        txtACGPEENM_B = findViewById(R.id.txtACGPEENM_B);
        txtACGPEENM_B.setOnClickListener(this);
        txtACGPEENM_C = findViewById(R.id.txtACGPEENM_C);
        txtACGPEENM_C.setOnClickListener(this);
        txtULMKMSG = findViewById(R.id.txtULMKMSG);

        btnSAVE = findViewById(R.id.btnSAVE);
        btnSAVE.setOnClickListener(new onclick_BtnSAVE());

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new onclick_BtnExit());

        btnDEL = findViewById(R.id.btnDEL);
        btnDEL.setOnClickListener(new onclick_BtnDEL());

        btnCHKRD = findViewById(R.id.btnCHKRD);
        btnCHKRD.setOnClickListener(this);

        // Delete is offered only in edit mode: a new record has nothing stored yet, and view mode
        // must not change data. INVISIBLE keeps the button's space in the layout.
        if(Utils.isEqual(_AppApplication._ENTRY_FLAG,_AppApplication._ENTRY_FLAG_ADD) ||Utils.isEqual(_AppApplication._ENTRY_FLAG,_AppApplication._ENTRY_FLAG_VIEW))  {
            btnDEL.setVisibility(View.INVISIBLE);
        } else {
            btnDEL.setVisibility(View.VISIBLE);
        }
    }


    /***
     *  初始化 資料
     */
    public void initData() {
        // Item code, display name (code, a line break, then name) and unit all come from the item
        // chosen on the earlier screen, not from the database.
        editRWKIT.setText(_AppApplication._current_RVSNO_MTNO);
        editRWKITNM.setText(_AppApplication._current_RVSNO_MTNO+"\n" + _AppApplication._current_RVSNO_MTNM);
        editUN.setText(_AppApplication._current_RVSNO_UN);

        // Reset to unlocked. Only the edit branch reads a stored lock value, so a new record
        // always starts unlocked.
        _NAA11_ULMK="N";

        // New record: start with the login name, today's date and empty inputs. setRVCOEF runs
        // after the fields are cleared so that coefficient mode "C" can put its fixed "1" back.
        if(Utils.isEqual(_AppApplication._ENTRY_FLAG,_AppApplication._ENTRY_FLAG_ADD)) {
            editFTFEMPNAME.setText(_AppApplication._LOGIN_NM);
            editRWKDAT.setText(Utils.getDate());
            editQTY.setText("");
            editCOMT.setText("");
            editRVCOEF.setText("");
            editRVCOEFLIST.setText("");
            setRVCOEF();

            // New header ID: the MD5 of the current time string, the employee ID and
            // _UNIQUE_SERIAL_NUMBE, in upper case. SaveData uses this one ID for the header and
            // every detail row it inserts.
            _AppApplication._current_ID =RxTool.Md5(RxTimeTool.getCurTimeString()+_AppApplication._LOGIN_EMPID+_AppApplication._UNIQUE_SERIAL_NUMBE).toUpperCase();

            // Even for a new record, photo rows already stored for this item are shown. They are
            // read in KDCLASS order.
            String i_str_SQL="SELECT NAA13.*  FROM TXD000NAA13 AS NAA13 " +
                    " WHERE NAA13.CNTRCO=?"+" AND NAA13.CNTRNO=? "+
                    " AND NAA13.CO=?"+" AND NAA13.PMFCT=?"+" AND NAA13.RVSNO=? "+
                    " AND NAA13.MTNO=?"+" AND NAA13.UN=? "+
                    " ORDER BY KDCLASS";

            // getRvsnoArgs supplies the seven bindings in the same order as the placeholders:
            // CNTRCO, CNTRNO, CO, PMFCT, RVSNO, MTNO, UN.
            Cursor i_cus = _AppApplication._databse.getWritableDatabase().rawQuery(i_str_SQL, getRvsnoArgs());
            // Each flag stays true until its tile gets an image. Once all three are false, the
            // remaining rows are skipped without reading any files.
            boolean i_NeedA=true,i_NeedB=true,i_NeedC=true;
            while (i_cus.moveToNext()) {
                String	i_KDCLASS="",i_ACGPEEPATH="",i_ACGPEENM="";
                try {

                    // Each column is read as a blob, decoded as UTF-8 and trimmed. A NULL column
                    // becomes "".
                    i_KDCLASS = (i_cus.getBlob(i_cus.getColumnIndex("KDCLASS")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("KDCLASS")), "UTF8").trim();
                    i_ACGPEEPATH  = (i_cus.getBlob(i_cus.getColumnIndex("ACGPEEPATH")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ACGPEEPATH")), "UTF8").trim();
                    i_ACGPEENM  = (i_cus.getBlob(i_cus.getColumnIndex("ACGPEENM")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ACGPEENM")), "UTF8").trim();

                    // Rows without a folder or file name cannot point to an image and are skipped.
                    if(Utils.isNull(i_ACGPEEPATH)) {
                        continue;
                    }
                    if(Utils.isNull(i_ACGPEENM)) {
                        continue;
                    }
                    if(!i_NeedA && !i_NeedB && !i_NeedC ) {
                        continue;
                    }
                } catch (Exception e) {
                    RxToast.error("UI錯誤(UI_E_003)(initData NAA12)");
                    continue;
                }
                try {
                    Drawable i_Drawable=null;
                    byte[] i_Filecontents=null;
                    // The thumbnail is tried first. For example, folder "/pics" and name "a.jpg"
                    // give "/pics/" + _IMAGES_THUMBNAIL_NAME + "_a.jpg", and if that file is
                    // missing "/pics/a.jpg" is tried.
                    String i_filePath=i_ACGPEEPATH+"/"+_AppApplication._IMAGES_THUMBNAIL_NAME+"_"+i_ACGPEENM;
                    if (RxFileTool.isFile(i_filePath)) {
                        i_Filecontents = RxFileTool.readFile2Bytes(i_filePath);
                    } else {
                        i_filePath=i_ACGPEEPATH+"/"+i_ACGPEENM;
                        // If neither file exists the byte array stays null. What the decrypt and
                        // decode calls do with null decides the result, and any exception is
                        // caught below, leaving the tile unchanged.
                        if (RxFileTool.isFile(i_filePath))
                            i_Filecontents = RxFileTool.readFile2Bytes(i_filePath);
                    }

                    // When the app-wide flag is set, the stored image files are DES3-encrypted and
                    // must be decrypted before they can become a Drawable.
                    if (_AppApplication._IMAGES_DES3_ENCRYPT) {
                        i_Filecontents = DES3Utils.decryptMode(i_Filecontents);
                    }


                    // Only the first usable row of each class sets that class's tile; later rows
                    // of the same class are ignored.
                    if(Utils.isEqual(i_KDCLASS,"A") && i_NeedA) {
                        i_Drawable = RxImageTool.bytes2Drawable(i_Filecontents);
                        txtACGPEENM_A.setBackground(i_Drawable);
                        i_NeedA=false;
                    }
                    if(Utils.isEqual(i_KDCLASS,"B") && i_NeedB) {
                        i_Drawable = RxImageTool.bytes2Drawable(i_Filecontents);
                        txtACGPEENM_B.setBackground(i_Drawable);
                        i_NeedB=false;
                    }
                    if(Utils.isEqual(i_KDCLASS,"C") && i_NeedC) {
                        i_Drawable = RxImageTool.bytes2Drawable(i_Filecontents);
                        txtACGPEENM_C.setBackground(i_Drawable);
                        i_NeedC=false;
                    }
                } catch (Exception e) {

                }
            }//while
            if (i_cus != null)
                i_cus.close();

            // The snapshot is taken after the fields are cleared, so for a new record the baseline
            // is an empty quantity plus whatever setRVCOEF wrote. Typing any quantity therefore
            // makes checkPrevValueChange report a change.
            setPrevValue();
        }

        // Existing record: load the header, then the coefficient details, then the photos. The ADD
        // branch above does not change the flag, so only one of the two branches runs.
        if(Utils.isEqual(_AppApplication._ENTRY_FLAG,_AppApplication._ENTRY_FLAG_EDIT)) {
            // The subquery fills the name field with the AMU11 name of TXEMP under the same
            // vendor, that is the employee stored on the header, not the current login.
            String i_str_SQL="SELECT NAA11.*, (SELECT NM FROM TXD000AMU11 WHERE VNDNO=NAA11.VNDNO AND EMPID=NAA11.TXEMP ) AS NM " +
                    " FROM TXD000NAA11 AS NAA11 " +
                    " WHERE NAA11.CNTRCO=?"+" AND NAA11.CNTRNO=? "+
                    " AND NAA11.CO=?"+" AND NAA11.PMFCT=?"+" AND NAA11.RVSNO=? "+
                    " AND NAA11.MTNO=?"+" AND NAA11.UN=? ";
            Cursor i_cus = _AppApplication._databse.getWritableDatabase().rawQuery(i_str_SQL, getRvsnoArgs());
            // If several headers match, the last row read wins for the fields and for _current_ID.
            // If none match, the fields stay empty and _current_ID keeps whatever value it already
            // had.
            while (i_cus.moveToNext()) {
                String	i_ID="",i_NM="",i_RWKDAT="",i_QTY="",i_COMT="";
                try {
                    i_ID = (i_cus.getBlob(i_cus.getColumnIndex("ID")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ID")), "UTF8").trim();
                    i_NM = (i_cus.getBlob(i_cus.getColumnIndex("NM")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("NM")), "UTF8").trim();
                    i_RWKDAT = (i_cus.getBlob(i_cus.getColumnIndex("RWKDAT")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RWKDAT")), "UTF8").trim();
                    i_QTY = (i_cus.getBlob(i_cus.getColumnIndex("QTY")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("QTY")), "UTF8").trim();
                    i_COMT = (i_cus.getBlob(i_cus.getColumnIndex("COMT")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("COMT")), "UTF8").trim();
                    // The lock flag comes from the header; a NULL column gives "", which counts as
                    // unlocked in the check near the end of this method.
                    _NAA11_ULMK = (i_cus.getBlob(i_cus.getColumnIndex("ULMK")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ULMK")), "UTF8").trim();

                    // SaveData's UPDATE and DELETE of the header are keyed by this ID.
                    _AppApplication._current_ID =i_ID;

                    editFTFEMPNAME.setText(i_NM);
                    editRWKDAT.setText(i_RWKDAT);
                    editQTY.setText(i_QTY);
                    editCOMT.setText(i_COMT);
                } catch (Exception e) {
                    RxToast.error("UI錯誤(UI_E_003)(initData NAA11)");
                }
            }//while
            if (i_cus != null)
                i_cus.close();

            // setRVCOEF runs before the detail loop, so any stored detail row overwrites the fixed
            // "1" of mode "C" in the coefficient field.
            double i_RVCOEF_SUM=0;
            setRVCOEF();

            i_str_SQL="SELECT NAA12.*  FROM TXD000NAA12 AS NAA12 " +
                    " WHERE NAA12.CNTRCO=?"+" AND NAA12.CNTRNO=? "+
                    " AND NAA12.CO=?"+" AND NAA12.PMFCT=?"+" AND NAA12.RVSNO=? "+
                    " AND NAA12.MTNO=?"+" AND NAA12.UN=? ";
            i_cus = _AppApplication._databse.getWritableDatabase().rawQuery(i_str_SQL, getRvsnoArgs());
            // Builds up "RVCOMT/RVCOEF; " for each row whose coefficient is numeric.
            String i_RVCOEFLIST="";
            int i_Cnt=0;
            int i_ULMK_N_Cnt=0;
            while (i_cus.moveToNext()) {
                String	i_RVCOEFID="",i_RVCOMT="",i_RVCOEF="",i_ULMK="";
                try {
                    i_RVCOEFID = (i_cus.getBlob(i_cus.getColumnIndex("RVCOEFID")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RVCOEFID")), "UTF8").trim();
                    i_RVCOMT = (i_cus.getBlob(i_cus.getColumnIndex("RVCOMT")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RVCOMT")), "UTF8").trim();
                    i_RVCOEF = (i_cus.getBlob(i_cus.getColumnIndex("RVCOEF")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RVCOEF")), "UTF8").trim();
                    i_ULMK = (i_cus.getBlob(i_cus.getColumnIndex("ULMK")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ULMK")), "UTF8").trim();
                    // The same two-element shape, comment then coefficient, that SaveData reads
                    // back with get(0) and get(1).
                    Vector i_Entry= new Vector();
                    i_Entry.add(i_RVCOMT);
                    i_Entry.add(i_RVCOEF);
                    // Loaded rows go into the shared check list keyed by RVCOEFID. A repeated
                    // RVCOEFID replaces the earlier entry. The map is not cleared here, so it also
                    // keeps any entries it already held. SaveData later reinserts one detail row
                    // per key. The "*" row carries no chosen coefficient: it stays out, so
                    // SaveData writes it again from the coefficient field.
                    if(!i_RVCOEFID.equals("*"))
                        _AppApplication._current_RVCOEF_CHKLIST.put(i_RVCOEFID, i_Entry);

                    // A coefficient that is empty or not numeric is left out of the sum and the
                    // list, but the row is still counted below.
                    if(!Utils.isNull(i_RVCOEF)) {
                        try {
                            i_RVCOEF_SUM = Utils.double_add(i_RVCOEF_SUM, Double.parseDouble(i_RVCOEF));
                            i_RVCOEFLIST+=i_RVCOMT+"/" + i_RVCOEF+";"+" ";
                        } catch (Exception nume) {}
                    }

                    // The fields are rewritten after every row, so after the loop they hold the
                    // full totals. For example, rows "x/0.5" and "y/1.2" give the list "x/0.5;
                    // y/1.2" (the trailing "; " cut off) and the double_add sum as the total. A
                    // saved "*" row with coefficient 1 and an empty comment yields total "1.0" and
                    // list "/1".
                    if(!Utils.isNull(i_RVCOEFLIST)) {
                        editRVCOEF.setText(i_RVCOEF_SUM + "");
                        editRVCOEFLIST.setText(i_RVCOEFLIST.substring(0, i_RVCOEFLIST.length() - 2));
                    } else {
                        // While no row has contributed a numeric coefficient, the total falls back
                        // to "1.0" and the list stays empty.
                        editRVCOEF.setText("1.0");
                        editRVCOEFLIST.setText("");
                    }

                    // Total rows and unlocked rows ("N", any case) decide below whether
                    // coefficients may still be picked.
                    i_Cnt++;
                    if(i_ULMK.equalsIgnoreCase("N")) {
                        i_ULMK_N_Cnt++;
                    }
                } catch (Exception e) {
                    RxToast.error("UI錯誤(UI_E_003)(initData NAA12)");
                }
            }//while
            if (i_cus != null)
                i_cus.close();

            // Same photo loading as for a new record: the first readable image per class,
            // thumbnail first.
            i_str_SQL="SELECT NAA13.*  FROM TXD000NAA13 AS NAA13 " +
                    " WHERE NAA13.CNTRCO=?"+" AND NAA13.CNTRNO=? "+
                    " AND NAA13.CO=?"+" AND NAA13.PMFCT=?"+" AND NAA13.RVSNO=? "+
                    " AND NAA13.MTNO=?"+" AND NAA13.UN=? "+
                    " ORDER BY KDCLASS";
            i_cus = _AppApplication._databse.getWritableDatabase().rawQuery(i_str_SQL, getRvsnoArgs());
            boolean i_NeedA=true,i_NeedB=true,i_NeedC=true;
            while (i_cus.moveToNext()) {
                String	i_KDCLASS="",i_ACGPEEPATH="",i_ACGPEENM="";
                try {
                    i_KDCLASS = (i_cus.getBlob(i_cus.getColumnIndex("KDCLASS")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("KDCLASS")), "UTF8").trim();
                    i_ACGPEEPATH = (i_cus.getBlob(i_cus.getColumnIndex("ACGPEEPATH")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ACGPEEPATH")), "UTF8").trim();
                    i_ACGPEENM = (i_cus.getBlob(i_cus.getColumnIndex("ACGPEENM")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("ACGPEENM")), "UTF8").trim();

                    if(Utils.isNull(i_ACGPEEPATH)) {
                        continue;
                    }
                    if(Utils.isNull(i_ACGPEENM)) {
                        continue;
                    }
                    if(!i_NeedA && !i_NeedB && !i_NeedC ) {
                        continue;
                    }
                } catch (Exception e) {
                    RxToast.error("UI錯誤(UI_E_003)(initData NAA12)");
                    continue;
                }
                try {
                    Drawable i_Drawable=null;
                    byte[] i_Filecontents=null;
                    String i_filePath=i_ACGPEEPATH+"/"+_AppApplication._IMAGES_THUMBNAIL_NAME+"_"+i_ACGPEENM;
                    if (RxFileTool.isFile(i_filePath)) {
                        i_Filecontents = RxFileTool.readFile2Bytes(i_filePath);
                    } else {
                        i_filePath=i_ACGPEEPATH+"/"+i_ACGPEENM;
                        if (RxFileTool.isFile(i_filePath))
                            i_Filecontents = RxFileTool.readFile2Bytes(i_filePath);
                    }

                    if (_AppApplication._IMAGES_DES3_ENCRYPT) {
                        i_Filecontents = DES3Utils.decryptMode(i_Filecontents);
                    }


                    if(Utils.isEqual(i_KDCLASS,"A") && i_NeedA) {
                        i_Drawable = RxImageTool.bytes2Drawable(i_Filecontents);
                        txtACGPEENM_A.setBackground(i_Drawable);
                        i_NeedA=false;
                    }
                    if(Utils.isEqual(i_KDCLASS,"B") && i_NeedB) {
                        i_Drawable = RxImageTool.bytes2Drawable(i_Filecontents);
                        txtACGPEENM_B.setBackground(i_Drawable);
                        i_NeedB=false;
                    }
                    if(Utils.isEqual(i_KDCLASS,"C") && i_NeedC) {
                        i_Drawable = RxImageTool.bytes2Drawable(i_Filecontents);
                        txtACGPEENM_C.setBackground(i_Drawable);
                        i_NeedC=false;
                    }
                } catch (Exception e) {

                }
            }//while
            if (i_cus != null)
                i_cus.close();

            // Baseline taken after the stored values are shown, so leaving without edits does not
            // ask about saving.
            setPrevValue();

            //明細都已鎖定時不可再挑選修復係數
            if(i_Cnt>0 && i_ULMK_N_Cnt==0) {
                btnRVCOEFID.setVisibility(View.INVISIBLE);
            }

            // A header locked with "Y" (any case) hides picking and saving. Delete and the photo
            // tiles stay reachable in this mode.
            if(_NAA11_ULMK.equalsIgnoreCase("Y")) {
                //主檔已鎖定
                btnRVCOEFID.setVisibility(View.INVISIBLE);
                btnSAVE.setVisibility(View.INVISIBLE);
                txtULMKMSG.setVisibility(View.VISIBLE);

            }
        }

        // Runs in every mode, including view, so the check-record status is always current.
        initbtnCHKRD();
    }

    /**
     * CNT counts the NA014 check items for this item; CNT_NAA14 sums the NAA14 entries recorded for
     * each of them (matched on MNTIT).
     * For example, 3 items with 2 recorded shows "unfinished". With no items the button is GONE
     * and takes no space.
     */
    private void initbtnCHKRD() {//依檢查記錄表完成狀態設定按鈕
        try {

            // The aggregate query always returns exactly one row. CNT_NAA14 is a SUM of correlated
            // counts that match NAA14 on CO, PMFCT, RVSNO, EQNO and MNTIT. With no NA014 rows CNT
            // is 0, so the NULL sum never decides anything.
            String i_str_SQL="SELECT COUNT(*) AS CNT  " +
                    " , SUM((SELECT COUNT(*) FROM TXD000NAA14 AS NAA14 WHERE " ;

            i_str_SQL+="  NAA14.CO = NA014.CO AND NAA14.PMFCT = NA014.PMFCT AND NAA14.RVSNO= NA014.RVSNO AND NAA14.EQNO = NA014.EQNO " ;
            i_str_SQL+="  AND NAA14.MNTIT = NA014.MNTIT  )) AS CNT_NAA14 " ;

            i_str_SQL+=" FROM TXD000NA014 AS NA014 " ;

            i_str_SQL+="  WHERE NA014.CO = ? AND NA014.PMFCT = ? AND NA014.RVSNO=?" ;
            i_str_SQL+=" AND NA014.EQNO=? " ;

            i_str_SQL+="  AND NA014.MTNO = ?" ;
            // The five bindings follow the placeholder order CO, PMFCT, RVSNO, EQNO, MTNO; the
            // contract keys play no part here.
            Cursor i_cus = _AppApplication._databse.getWritableDatabase().rawQuery(i_str_SQL, new String[] {
                    String.valueOf(_AppApplication._current_RVSNO_CO), String.valueOf(_AppApplication._current_RVSNO_PMFCT),
                    String.valueOf(_AppApplication._current_RVSNO), String.valueOf(_AppApplication._current_RVSNO_EQNO),
                    String.valueOf(_AppApplication._current_RVSNO_MTNO) });

            while (i_cus.moveToNext()) {
                int i_CNT=0,i_CNT_NAA14=0;
                i_CNT = i_cus.getInt(i_cus.getColumnIndex("CNT"));
                i_CNT_NAA14=i_cus.getInt(i_cus.getColumnIndex("CNT_NAA14"));

                if(i_CNT >0) {
                    btnCHKRD.setVisibility(View.VISIBLE);
                    // More records than items, for example 3 items and 4 records, still counts as
                    // completed, because only a positive shortfall shows "unfinished".
                    if((i_CNT-i_CNT_NAA14)>0) {
                        btnCHKRD.setText("檢查記錄表(未完成)");
                        btnCHKRD.setTextColor(getResources().getColor(R.color.colorAccent, null));

                    } else {
                        btnCHKRD.setText("檢查記錄表(已完成)");
                        btnCHKRD.setTextColor(getResources().getColor(R.color.black, null));
                    }
                } else {
                    btnCHKRD.setVisibility(View.GONE);
                }
            }
            if (i_cus != null)
                i_cus.close();
        } catch (Exception e) {
        }
    }

    private boolean checkPrevValueChange() {
        return !Utils.isEqual(prev_QTY + "@" + prev_RVCOEF,
                editQTY.getText().toString() + "@" + editRVCOEF.getText().toString());
    }

    private void setPrevValue() {
        // Called after loading and after each successful save, so ExitDialog only asks about edits
        // made since then.
        prev_QTY=editQTY.getText().toString();
        prev_RVCOEF=editRVCOEF.getText().toString();
    }

    private String[] getRvsnoArgs() {
        // The order must match the seven placeholders in initData's queries. EQNO is not part of
        // this set, even though SaveData's detail deletes filter on it.
        return new String[] {
                String.valueOf(_AppApplication._current_CNTRCO), String.valueOf(_AppApplication._current_CNTRNO),
                String.valueOf(_AppApplication._current_RVSNO_CO), String.valueOf(_AppApplication._current_RVSNO_PMFCT),
                String.valueOf(_AppApplication._current_RVSNO), String.valueOf(_AppApplication._current_RVSNO_MTNO),
                String.valueOf(_AppApplication._current_RVSNO_UN) };
    }

    @Override
    public void onClick(View view) {
        // Before any branch runs, the current form is parked in the shared VO and flagged UPDATE.
        // onStart of the next instance then shows these unsaved values again instead of the stored
        // ones.
        _AppApplication._current_TXD000NAA11Vo.setFLAG("UPDATE");

        _AppApplication._current_TXD000NAA11Vo.setQTY(editQTY.getText().toString());
        _AppApplication._current_TXD000NAA11Vo.setRVCOEF(editRVCOEF.getText().toString());
        _AppApplication._current_TXD000NAA11Vo.setRVCOEFLIST(editRVCOEFLIST.getText().toString());
        _AppApplication._current_TXD000NAA11Vo.setCOMT(editCOMT.getText().toString());
        _AppApplication._current_TXD000NAA11Vo.setULMK(_NAA11_ULMK);

        // The class letter tells the gallery which photo group to show. This screen finishes, so
        // returning builds a new instance that runs onCreate and then onStart.
        if (view == txtACGPEENM_A) {
            _AppApplication._current_RVSNO_KDCLASS="A";
            Intent intent = new Intent();
            intent.setClass(this, ImageGalleryActivity.class);
            startActivity(intent);
            finish();
        }
        if (view == txtACGPEENM_B) {
            _AppApplication._current_RVSNO_KDCLASS="B";
            Intent intent = new Intent();
            intent.setClass(this, ImageGalleryActivity.class);
            startActivity(intent);
            finish();
        }
        if (view == txtACGPEENM_C) {
            _AppApplication._current_RVSNO_KDCLASS="C";
            Intent intent = new Intent();
            intent.setClass(this, ImageGalleryActivity.class);
            startActivity(intent);
            finish();
        }

        // Opens the check-record entry screen. Like the photo tiles, it finishes this screen and
        // relies on the parked VO to restore the form.
        if (view == btnCHKRD) {
            Intent intent = new Intent();
            intent.setClass(this, NAA14_EntryActivity.class);
            startActivity(intent);
            finish();
        }

    }
    //從txd000na013取得資料
    private void getNA013List(String _key) {
        // A fresh list on every call. If an exception occurs partway through, the rows read so far
        // remain and the error is ignored.
        _list_in_data = new ArrayList<HashMap<String, Object>>();

        try {

            String i_str_SQL="SELECT * FROM TXD000NA013  WHERE CNTRCO = ? AND CNTRNO = ? ";
            ArrayList<String> i_args = new ArrayList<String>();
            i_args.add(String.valueOf(_AppApplication._current_CNTRCO));
            i_args.add(String.valueOf(_AppApplication._current_CNTRNO));

            // A non-empty key binds "%key%" to both RVCOEFID and RVCOMT; for example "ab" matches
            // either column containing "ab". With "" every coefficient of the contract is listed.
            if(!_key.equalsIgnoreCase("")) {
                i_str_SQL += " AND (RVCOEFID LIKE ?  OR RVCOMT LIKE ?) ";
                i_args.add("%"+ _key +"%");
                i_args.add("%"+ _key +"%");
            }
            // The list is sorted by RVCOEFID, so onclick_BtnOK builds its list text in that order.
            i_str_SQL += "  ORDER BY RVCOEFID ";

            Cursor i_cus = _AppApplication._databse.getWritableDatabase().rawQuery(i_str_SQL, i_args.toArray(new String[0]));

            while (i_cus.moveToNext()) {
                HashMap<String, Object> map = new HashMap<>();
                String i_RVCOEFID = "",i_RVCOMT="",i_RVCOEF="";
                i_RVCOEFID = (i_cus.getBlob(i_cus.getColumnIndex("RVCOEFID")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RVCOEFID")), "UTF8").trim();
                i_RVCOMT = (i_cus.getBlob(i_cus.getColumnIndex("RVCOMT")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RVCOMT")), "UTF8").trim();
                i_RVCOEF = (i_cus.getBlob(i_cus.getColumnIndex("RVCOEF")) == null) ? "" : new String(i_cus.getBlob(i_cus.getColumnIndex("RVCOEF")), "UTF8").trim();

                map.put("RVCOEFID", i_RVCOEFID);
                map.put("RVCOMT", i_RVCOMT);
                map.put("RVCOEF", i_RVCOEF);
                _list_in_data.add(map);
            }//while
            if (i_cus != null)
                i_cus.close();
        } catch (Exception e) { }
    }

    /**
     * 存檔
     */

    public boolean SaveData() {

        // Returns true once the branch for the current flag has run without an exception. It
        // returns false after a validation message or a database error, and the callers only leave
        // the screen on true.
        try {
            String i_RWKDAT = editRWKDAT.getText().toString();
            String i_RWKITNM = editRWKITNM.getText().toString();
            // The item code and display name are stored in the MTNO and MTNM columns, and the unit
            // in UN.
            String i_RWKIT = editRWKIT.getText().toString();
            String i_UN = editUN.getText().toString();
            String i_QTY = editQTY.getText().toString();
            String i_COMT = editCOMT.getText().toString();

            String i_message="";

            // Deleting needs no valid input, so checkData runs only for add and edit.
            if (!_AppApplication._ENTRY_FLAG.equalsIgnoreCase(_AppApplication._ENTRY_FLAG_DEL)) {
                i_message=checkData();
                if(!Utils.isNull(i_message)) {
                    RxToast.warning(i_message);
                    return false;
                }
            }


            // Each execSQL runs on its own. An exception stops at that statement while the earlier
            // ones stay in the database, and the catch then reports failure.
            SQLiteDatabase	sql =_AppApplication._databse.getWritableDatabase();
            String sqls;

            // The new header starts unlocked ("N") with an empty ULDAT and EGM, and TXDAT is the
            // date and time joined by a space.
            if (_AppApplication._ENTRY_FLAG.equalsIgnoreCase(_AppApplication._ENTRY_FLAG_ADD)){
                sqls = "INSERT INTO TXD000NAA11 ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM, EGM, UN, RWKDAT, QTY, COMT, VNDNO, ULMK, ULDAT, TXEMP, TXDAT) VALUES ( ?, ?, ?, ?, ?, ?, ?,  ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                sql.execSQL(sqls, new Object[] {_AppApplication._current_ID, _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_CNTRNONM,
                        _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT, _AppApplication._current_RVSNO,  _AppApplication._current_RVSNO_EQNO,  _AppApplication._current_RVSNO_EQNM,    i_RWKIT, i_RWKITNM, "", i_UN, i_RWKDAT, i_QTY, i_COMT,
                        _AppApplication._LOGIN_VNDNO, "N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2()});

                // With no coefficient picked, a single "*" detail row with an empty comment
                // carries the value from the coefficient field.
                if(_AppApplication._current_RVCOEF_CHKLIST.entrySet().size()==0) {
                    String i_RVCOEF=editRVCOEF.getText().toString();

                    sqls ="INSERT INTO TXD000NAA12 ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM, EGM, UN, RVCOEFID, RVCOMT, RVCOEF, COMT, VNDNO, ULMK, ULDAT, TXEMP, TXDAT ) ";
                    sqls += " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
                    sql.execSQL(sqls, new Object[] {_AppApplication._current_ID, _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_CNTRNONM,
                            _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT, _AppApplication._current_RVSNO,  _AppApplication._current_RVSNO_EQNO,  _AppApplication._current_RVSNO_EQNM,
                            i_RWKIT, i_RWKITNM, "", i_UN,"*","",i_RVCOEF, "", _AppApplication._LOGIN_VNDNO,"N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2()});
                } else {
                    // One detail row is inserted per map key, with the key as RVCOEFID; the row
                    // order follows the map's iteration order.
                    for (Map.Entry<String, Object> i_Check : _AppApplication._current_RVCOEF_CHKLIST.entrySet()) {
                        String i_RVCOEFID = i_Check.getKey();
                        // The cast depends on every map value being a Vector holding the comment
                        // and then the coefficient, which is the shape initData puts in.
                        Vector<String> i_Entry = (Vector<String>) i_Check.getValue();
                        String i_RVCOMT = i_Entry.get(0).toString();
                        String i_RVCOEF = i_Entry.get(1).toString();

                        sqls ="INSERT INTO TXD000NAA12 ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM, EGM, UN, RVCOEFID, RVCOMT, RVCOEF, COMT, VNDNO, ULMK, ULDAT, TXEMP, TXDAT ) ";
                        sqls += " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
                        sql.execSQL(sqls, new Object[] {_AppApplication._current_ID, _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_CNTRNONM,
                                _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT, _AppApplication._current_RVSNO,  _AppApplication._current_RVSNO_EQNO,  _AppApplication._current_RVSNO_EQNM,
                                i_RWKIT, i_RWKITNM, "", i_UN,i_RVCOEFID,i_RVCOMT,i_RVCOEF, "", _AppApplication._LOGIN_VNDNO,"N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2()});
                    }
                }

                // Switching the flag to EDIT makes the EDIT block below run in this same call: the
                // new header is updated right away, and the detail rows just inserted are deleted
                // and inserted again. The success toast therefore appears twice for a new record.
                _AppApplication._ENTRY_FLAG = _AppApplication._ENTRY_FLAG_EDIT;
                RxToast.success("存檔成功");

                setPrevValue();
            }


            if (_AppApplication._ENTRY_FLAG.equalsIgnoreCase(_AppApplication._ENTRY_FLAG_EDIT)){

                // Only quantity, comment, vendor, employee and timestamp change; the date, item
                // and unit stay as first saved.
                sqls="UPDATE TXD000NAA11 SET QTY=?, COMT=?, VNDNO=?, TXEMP=?, TXDAT=? WHERE ID=? ";
                sql.execSQL(sqls, new Object[] {  i_QTY, i_COMT,_AppApplication._LOGIN_VNDNO, _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2(),_AppApplication._current_ID});

                // Old detail rows are removed by item key, EQNO and the login vendor, not by
                // header ID, and are then rebuilt from the map or as one "*" row.
                sqls="DELETE FROM TXD000NAA12 WHERE CNTRCO=? AND CNTRNO=? AND CO=? AND PMFCT=? AND RVSNO=? AND EQNO=? AND MTNO=? AND UN=? AND VNDNO=? ";
                sql.execSQL(sqls, new Object[] {
                        _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT,
                        _AppApplication._current_RVSNO,_AppApplication._current_RVSNO_EQNO, _AppApplication._current_RVSNO_MTNO, _AppApplication._current_RVSNO_UN,
                        _AppApplication._LOGIN_VNDNO });

                // Same rule as for a new record: an empty map gives a single "*" row carrying the
                // field's coefficient.
                if(_AppApplication._current_RVCOEF_CHKLIST.entrySet().size()==0) {
                    String i_RVCOEF=editRVCOEF.getText().toString();

                    sqls ="INSERT INTO TXD000NAA12 ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM, EGM, UN, RVCOEFID, RVCOMT, RVCOEF, COMT, VNDNO, ULMK, ULDAT, TXEMP, TXDAT ) ";
                    sqls += " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
                    sql.execSQL(sqls, new Object[] {_AppApplication._current_ID, _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_CNTRNONM,
                            _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT, _AppApplication._current_RVSNO,  _AppApplication._current_RVSNO_EQNO,  _AppApplication._current_RVSNO_EQNM,
                            i_RWKIT, i_RWKITNM, "", i_UN,"*","",i_RVCOEF, "", _AppApplication._LOGIN_VNDNO,"N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2()});
                } else {
                    for (Map.Entry<String, Object> i_Check : _AppApplication._current_RVCOEF_CHKLIST.entrySet()) {
                        String i_RVCOEFID = i_Check.getKey();
                        Vector<String> i_Entry = (Vector<String>) i_Check.getValue();
                        String i_RVCOMT = i_Entry.get(0).toString();
                        String i_RVCOEF = i_Entry.get(1).toString();

                        sqls ="INSERT INTO TXD000NAA12 ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM, EGM, UN, RVCOEFID, RVCOMT, RVCOEF, COMT, VNDNO, ULMK, ULDAT, TXEMP, TXDAT ) ";
                        sqls += " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
                        sql.execSQL(sqls, new Object[] {_AppApplication._current_ID, _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_CNTRNONM,
                                _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT, _AppApplication._current_RVSNO,  _AppApplication._current_RVSNO_EQNO,  _AppApplication._current_RVSNO_EQNM,
                                i_RWKIT, i_RWKITNM, "", i_UN,i_RVCOEFID,i_RVCOMT,i_RVCOEF, "", _AppApplication._LOGIN_VNDNO,"N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2()});
                    }
                }



                RxToast.success("存檔成功");

                setPrevValue();
            }

            if (_AppApplication._ENTRY_FLAG.equalsIgnoreCase(_AppApplication._ENTRY_FLAG_DEL)){
                // The header goes by its ID; the detail delete below uses the item key and vendor
                // instead.
                sqls="DELETE FROM TXD000NAA11 WHERE ID=? ";
                sql.execSQL(sqls, new Object[] {_AppApplication._current_ID});

                // Like the delete in the EDIT branch, this removes this vendor's detail rows for
                // the item and unit. Photo rows in TXD000NAA13 are left alone, matching the
                // delete prompt.
                sqls="DELETE FROM TXD000NAA12 WHERE CNTRCO=? AND CNTRNO=? AND CO=? AND PMFCT=? AND RVSNO=? AND EQNO=? AND MTNO=? AND UN=? AND VNDNO=? ";
                sql.execSQL(sqls, new Object[] { _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT,_AppApplication._current_RVSNO,_AppApplication._current_RVSNO_EQNO,_AppApplication._current_RVSNO_MTNO, _AppApplication._current_RVSNO_UN, _AppApplication._LOGIN_VNDNO});

                RxToast.success("刪除成功");
            }

            return true;

        } catch (Exception e) {
            // Any database or parse error ends up here; the flag keeps whatever value it had when
            // the error occurred.
            RxToast.error("存檔失敗!!(DT_E_006)");
            return false;
        }
    }
    /***
     * 檢查資料
     */
    private String checkData() {
        // Returns all messages joined by line breaks; an empty string means the input passed. Only
        // a blank quantity is rejected, and the value is not checked as a number.
        StringBuffer str = new StringBuffer();


        String i_QTY = editQTY.getText().toString();


        if(Utils.isNull(i_QTY)) {
            str.append("[施作數量]不可空白!!\n");
        }

        return str.toString();
    }


    /***
     * 跳到修復項目List頁面
     */
    private void goActivity(String i_flag) {
        {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing list screen from the back stack and
            // removes the screens above it, and this screen finishes as well.
            Intent intent = new Intent();
            intent.setClass(this, NAA1ListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 確定是否要離開?
     */
    public void ExitDialog() {

        // The buttons depend on mode and on unsaved changes; "continue" simply closes the dialog
        // in every case.
        AlertDialog.Builder i_Dialog = new AlertDialog.Builder(this);
        i_Dialog.setTitle("提示訊息");
        i_Dialog.setMessage("是否要回到[修復項目]列表?");

        // View mode never saves, so only leaving is offered.
        if(Utils.isEqual(_AppApplication._ENTRY_FLAG,_AppApplication._ENTRY_FLAG_VIEW)) {
            i_Dialog.setNegativeButton("離開", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    goActivity("");
                }
            });
        } else {
            // With unsaved changes the error sound plays and both saving and discarding are
            // offered. Save-and-leave stays on this screen when SaveData returns false, for
            // example for a blank quantity.
            if(checkPrevValueChange()) {
                _AppApplication.playErrorSound();
                i_Dialog.setPositiveButton("存檔離開", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(SaveData())
                            goActivity("");

                    }
                });
                i_Dialog.setNegativeButton("不存檔離開", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goActivity("");
                    }
                });
            } else {
                i_Dialog.setNegativeButton("離開", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goActivity("");
                    }
                });
            }
        }
        i_Dialog.setNeutralButton("繼續操作", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        i_Dialog.show();
    }

    /**
     * 設定修復係數
      */
    private void setRVCOEF() {

        // Mode "C" fixes the coefficient at 1 and hides the picker. Mode "E" enables typing the
        // value and also hides the picker. Any other mode leaves the picker as initApp left it.
        if(_AppApplication._current_RVSNO_COEFMK.equalsIgnoreCase("C") ) {
            editRVCOEF.setText("1");
            editRVCOEFLIST.setText("");
            btnRVCOEFID.setVisibility(View.INVISIBLE);
        }
        if(_AppApplication._current_RVSNO_COEFMK.equalsIgnoreCase("E") ) {
            editRVCOEF.setEnabled(true);
            editRVCOEFLIST.setText("");
            btnRVCOEFID.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 修復係數
     */
    class onclick_BtnRVCOEFID implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Each tap builds a new picker from all of the contract's coefficients. The adapter
            // receives the shared check map together with the rows.
            if (!ButtonUtils.isFastDoubleClick(1)) {

                LayoutInflater inflater = LayoutInflater.from(NAA1_EntryActivity.this);
                final View dialogView = inflater.inflate(R.layout.dialog_rvcoefid_choose,null);

                //讀取修正係數清單
                _list_in_data		= new ArrayList<HashMap<String, Object>>();
                getNA013List("");

                item_listView = dialogView.findViewById(R.id.listView);
                SpecialRvcoefAdapter	_adapter	= new SpecialRvcoefAdapter(NAA1_EntryActivity.this,_AppApplication._current_RVCOEF_CHKLIST,_list_in_data,
                        R.layout.list_item_naa1_rvcoefid, new String[] { "RVCOMT", "RVCOEF" }, new int[] { R.id.txtRVCOMT,R.id.txtRVCOEF });

                item_listView.setAdapter(_adapter);
                item_listView.setSelected(true);
                // Several coefficients can be checked; their values are added together when OK is
                // pressed.
                item_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                Button btnOK = dialogView.findViewById(R.id.btnOK);
                btnOK.setOnClickListener(new onclick_BtnOK());

                //开始创建弹窗
                _dialog = new AlertDialog.Builder(NAA1_EntryActivity.this).create();
                _dialog.setTitle("修正係數挑選");
                _dialog.setView(dialogView);
                _dialog.show();

            }
        }
    }

    /**
     *  選取
      */
    class onclick_BtnOK implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!ButtonUtils.isFastDoubleClick(1)) {

                // The adapter's check map replaces the shared one, and the list rows are then
                // walked in RVCOEFID order. Only rows whose ID is in the map and whose coefficient
                // is numeric add to the total.
                double      i_RVCOEF_SUM=0;

                SpecialRvcoefAdapter madapter = (SpecialRvcoefAdapter) item_listView.getAdapter();
                _AppApplication._current_RVCOEF_CHKLIST = madapter.getCheckBoxList();

                int count = item_listView.getCount();
                String      i_RVCOMT="",i_RVCOEF="",i_RVCOEFLIST="";

                boolean      i_Got_Yes=false;

                for (int i = 0; i < count; i++) {
                    HashMap<String, Object> map = (HashMap<String, Object>) madapter.getItem(i);
                    String i_RVCOEFID   = map.get("RVCOEFID").toString();
                    // Map keys that are not in the list are not summed, but SaveData still writes
                    // a detail row for each of them.
                    if ( !_AppApplication._current_RVCOEF_CHKLIST.containsKey(i_RVCOEFID))  {
                    } else {
                        i_RVCOMT   = map.get("RVCOMT").toString();
                        i_RVCOEF   = map.get("RVCOEF").toString();

                        if(!Utils.isNull(i_RVCOEF)) {
                            try {
                                i_RVCOEF_SUM = Utils.double_add(i_RVCOEF_SUM, Double.parseDouble(i_RVCOEF));
                                i_RVCOEFLIST+=i_RVCOMT+"/" + i_RVCOEF+";"+" ";
                                i_Got_Yes=true;
                            } catch (Exception nume) {}
                        }
                    }
                }

                // If nothing numeric is checked, the list text is cleared but the total field
                // keeps its previous value. For example, checking "x/0.5" and "y/0.2" gives the
                // list "x/0.5; y/0.2", and the total is their double_add sum.
                if(!i_Got_Yes) {
                    editRVCOEFLIST.setText("");
                } else {
                    editRVCOEF.setText(i_RVCOEF_SUM+"");
                    editRVCOEFLIST.setText(i_RVCOEFLIST.substring(0,i_RVCOEFLIST.length()-2));
                }

                _dialog.dismiss();
            }
        }
    }//onclick_BtnOK

    /***
     * 離開
     *
     */
    class onclick_BtnExit implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The exit button and the back key both go through the same confirmation.
            if (!ButtonUtils.isFastDoubleClick(1)) {
                ExitDialog();
            }
        }
    }

    /***
     * 存檔
     *
     */
    class onclick_BtnSAVE implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!ButtonUtils.isFastDoubleClick(1)) {
                // Saving keeps the user on this screen whether or not it succeeds; SaveData shows
                // its own toast either way.
                SaveData();
            }
        }
    }
    /**
     * 刪除
     *
     */
    class onclick_BtnDEL implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!ButtonUtils.isFastDoubleClick(1)) {
                // The prompt lists what is removed: the quantity and the coefficients, not the
                // photos.
                _AppApplication.playErrorSound();
                AlertDialog.Builder i_Dialog = new AlertDialog.Builder(NAA1_EntryActivity.this);

                i_Dialog.setTitle("提示訊息");
                i_Dialog.setMessage("確定要刪除資料?\n"+ "【照片不會刪除】\n"+"本次刪除範圍\n" +"1.施作數量\n2.修正係數");
                i_Dialog.setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // SaveData chooses its branch from this flag, so it must be set before the
                        // call.
                        _AppApplication._ENTRY_FLAG=_AppApplication._ENTRY_FLAG_DEL;
                        if(SaveData())
                            goActivity("NAA1ListActivity");

                    }
                });
                i_Dialog.setNeutralButton("繼續操作", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                i_Dialog.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下BACK，同時沒有重複
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is consumed here without calling super, so only the dialog's buttons decide
            // whether the screen closes.
            if(!ButtonUtils.isFastDoubleClick(1))
                ExitDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Only the framework's cleanup runs. The shared state, including the check map and the
        // parked VO, outlives this screen.
        super.onDestroy();



    }
}
