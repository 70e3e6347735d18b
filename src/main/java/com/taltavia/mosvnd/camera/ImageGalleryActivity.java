/*
 * Shows a two-column grid of TXD000NAA13 records for the revision and equipment held in the shared
 * AppApplication state, filtered by the KDCLASS and SETMTNO radio buttons. onCreate runs initApp,
 * which binds views, listeners and the database, then initData, which fills the header, checks the
 * stored KDCLASS radio and fires its click. Each radio click goes through onClick to getImages,
 * which builds and runs the SQL query, maps each row to a TXD000NAA13Vo and hands the list to a
 * new adapter. The camera, album and exit buttons and the back key leave for other activities and
 * finish this one.
 */
package com.taltavia.mosvnd.camera;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltavia.mosvnd.LoginActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.ImageCntrnoRvsnoGalleryDataAdapter;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.vo.TXD000NAA13Vo;
import com.taltavia.mosvnd.wkmgt.NAA1ListActivity;
import com.taltavia.mosvnd.wkmgt.NAA1_EntryActivity;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;

/**
 * Serves as the click listener for every radio button and button it binds, so onClick tells them
 * apart by comparing the clicked view with the stored fields.
 */
public class ImageGalleryActivity extends AppCompatActivity implements View.OnClickListener {
    private RadioButton radioKDCLASS_ALL, radioKDCLASS_A, radioKDCLASS_B, radioKDCLASS_C;
    private RadioButton radioSETMTNO_ALL, radioSETMTNO_Y, radioSETMTNO_N;
    private Button btnCAMERA, btnALBUM, btnExit;
    private ImageView imageView;
    private TextView txtRVSNO, txtEQNO, txtEQNM, txtMTNM;
    private LinearLayout layoutMTNM, layoutSETMTNO;
    GridLayoutManager gridLayoutManager;
    RecyclerView recyclerView;
    /**
     * Holds the TXD000NAA13Vo items of the last query; getImages replaces it, and the album button
     * opens only when it is not empty.
     */
    ArrayList _imageUrlList = new ArrayList();
    /**
     * Shared application object carrying the current revision, equipment, material and KDCLASS
     * selections plus the database helper; taken from getApplication in initApp.
     */
    public AppApplication _AppApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        // initApp must run first: initData writes to the views it finds, and the radio click fired
        // there reloads the grid through the layout manager set up in initApp.
        this.initApp();
        this.initData();
    }

    //　初始化
    public void initApp() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The application object and the database helper are created only when missing and kept on
        // the shared object, so later screens reuse the same DBInit.
        if (_AppApplication == null) {
            _AppApplication = (AppApplication) this.getApplication();
        }
        // Title comes from shared state, e.g. revision R01 and equipment E5 give 清單:R01 - E5.
        this.getSupportActionBar().setTitle("清單:" + _AppApplication._current_RVSNO + " - " + _AppApplication._current_RVSNO_EQNO);
        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }
        txtRVSNO = findViewById(R.id.txtRVSNO);
        txtEQNO = findViewById(R.id.txtEQNO);
        txtEQNM = findViewById(R.id.txtEQNM);
        txtMTNM = findViewById(R.id.txtMTNM);

        radioKDCLASS_ALL = this.findViewById(R.id.radioKDCLASS_ALL);
        radioKDCLASS_ALL.setOnClickListener(this);
        radioKDCLASS_A = this.findViewById(R.id.radioKDCLASS_A);
        radioKDCLASS_A.setOnClickListener(this);
        radioKDCLASS_B = this.findViewById(R.id.radioKDCLASS_B);
        radioKDCLASS_B.setOnClickListener(this);
        radioKDCLASS_C = this.findViewById(R.id.radioKDCLASS_C);
        radioKDCLASS_C.setOnClickListener(this);

        radioSETMTNO_ALL = this.findViewById(R.id.radioSETMTNO_ALL);
        radioSETMTNO_ALL.setOnClickListener(this);
        radioSETMTNO_Y = this.findViewById(R.id.radioSETMTNO_Y);
        radioSETMTNO_Y.setOnClickListener(this);
        radioSETMTNO_N = this.findViewById(R.id.radioSETMTNO_N);
        radioSETMTNO_N.setOnClickListener(this);

        btnCAMERA = this.findViewById(R.id.btnCAMERA);
        btnCAMERA.setOnClickListener(this);
        btnALBUM = this.findViewById(R.id.btnALBUM);
        btnALBUM.setOnClickListener(this);
        btnExit = this.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        imageView = this.findViewById(R.id.imageView);
        recyclerView = this.findViewById(R.id.recyclerView);
        layoutMTNM = this.findViewById(R.id.layoutMTNM);
        layoutSETMTNO = this.findViewById(R.id.layoutSETMTNO);
        // Two columns per row; every reload builds a new adapter but keeps this manager.
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Clears the shared camera-success flag each time the gallery opens.
        _AppApplication._IS_SHOW_CAMERA_SUCCESS = false;
    }

    //　初始化資料
    public void initData() {
        txtRVSNO.setText(_AppApplication._current_RVSNO);
        txtEQNO.setText(_AppApplication._current_RVSNO_EQNO);
        txtEQNM.setText(_AppApplication._current_RVSNO_EQNM);
        // The params are edited in place and passed back through setLayoutParams so the new
        // heights take effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layoutMTNM.getLayoutParams();
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)layoutSETMTNO.getLayoutParams();
        // An empty or '*' material number means the records are not tied to one material: the
        // material block is hidden and its height set to 0, since INVISIBLE alone would still keep
        // its space, and the SETMTNO filter is shown instead.
        if (Utils.isNull(_AppApplication._current_RVSNO_MTNO) == true ||
                Utils.isEqual(_AppApplication._current_RVSNO_MTNO, "*") == true) {
            layoutMTNM.setVisibility(View.INVISIBLE);
            layoutParams.height = 0;
            layoutMTNM.setLayoutParams(layoutParams);
            layoutSETMTNO.setVisibility(View.VISIBLE);
            layoutParams2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutSETMTNO.setLayoutParams(layoutParams2);
        } else {
            layoutMTNM.setVisibility(View.VISIBLE);
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutMTNM.setLayoutParams(layoutParams);
            layoutSETMTNO.setVisibility(View.INVISIBLE);
            layoutParams2.height = 0;
            layoutSETMTNO.setLayoutParams(layoutParams2);
            // Example: MTNO A1, UN PC and MTNM Bolt give two lines, "A1 PC" then "Bolt".
            txtMTNM.setText(_AppApplication._current_RVSNO_MTNO + " " + _AppApplication._current_RVSNO_UN + "\n" + _AppApplication._current_RVSNO_MTNM);
        }
        // Restores the KDCLASS radio saved in shared state. callOnClick runs onClick, which falls
        // through to the reload, so this is what fills the grid on start; if the value matches
        // none of the four cases no radio is clicked and the grid stays empty until the user picks
        // one.
        if (Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, "") == true ||
                Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, "*") == true) {
            radioKDCLASS_ALL.setChecked(true);
            radioKDCLASS_ALL.callOnClick();
        }
        if (Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, AppApplication._current_RVSNO_KDCLASS_A) == true) {
            radioKDCLASS_A.setChecked(true);
            radioKDCLASS_A.callOnClick();
        }
        if (Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, AppApplication._current_RVSNO_KDCLASS_B) == true) {
            radioKDCLASS_B.setChecked(true);
            radioKDCLASS_B.callOnClick();
        }
        if (Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, AppApplication._current_RVSNO_KDCLASS_C) == true) {
            radioKDCLASS_C.setChecked(true);
            radioKDCLASS_C.callOnClick();
        }
    }

    /**
     * Quotes a value for inline SQL: sqlEscapeString wraps it in single quotes and doubles
     * embedded quotes, so O'Neil becomes 'O''Neil'. A null goes through String.valueOf first and
     * is matched as the text null.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Builds the query from the shared selection and the radio state, runs it and turns each row
     * into a TXD000NAA13Vo; the list is stored in _imageUrlList as well as returned.
     */
    private ArrayList getImages() {
        _imageUrlList = new ArrayList<>();
        Cursor rs;
        String TXD000NAA13Vo_ID, TXD000NAA13Vo_CNTRCO, TXD000NAA13Vo_CNTRNO, TXD000NAA13Vo_CNTRNONM, TXD000NAA13Vo_CO, TXD000NAA13Vo_PMFCT, TXD000NAA13Vo_RVSNO, TXD000NAA13Vo_EQNO, TXD000NAA13Vo_EQNM, TXD000NAA13Vo_MTNO, TXD000NAA13Vo_MTNM, TXD000NAA13Vo_EGM, TXD000NAA13Vo_UN, TXD000NAA13Vo_KDCLASS, TXD000NAA13Vo_KDCLASSNM, TXD000NAA13Vo_ACGPEENM, TXD000NAA13Vo_ACGPEEPATH, TXD000NAA13Vo_COMT, TXD000NAA13Vo_ENCRYPTMK, TXD000NAA13Vo_VNDNO, TXD000NAA13Vo_TAPDAT, TXD000NAA13Vo_ULMK;
        String m_RadioKDCLASS = "";
        // Checking A, B or C both sets the query filter and writes the class back to shared state,
        // which initData reads to restore the radio next time; with ALL checked none of these run
        // and the filter stays empty.
        if (radioKDCLASS_A.isChecked() == true) {
            m_RadioKDCLASS = AppApplication._current_RVSNO_KDCLASS_A;
            _AppApplication._current_RVSNO_KDCLASS = AppApplication._current_RVSNO_KDCLASS_A;
        }
        if (radioKDCLASS_B.isChecked() == true) {
            m_RadioKDCLASS = AppApplication._current_RVSNO_KDCLASS_B;
            _AppApplication._current_RVSNO_KDCLASS = AppApplication._current_RVSNO_KDCLASS_B;
        }
        if (radioKDCLASS_C.isChecked() == true) {
            m_RadioKDCLASS = AppApplication._current_RVSNO_KDCLASS_C;
            _AppApplication._current_RVSNO_KDCLASS = AppApplication._current_RVSNO_KDCLASS_C;
        }
        // Y keeps only rows with a real material number (MTNO != '*'), N keeps only '*' rows, and
        // ALL adds no condition. The flag is used only when the current MTNO is empty or '*', as
        // when initData shows the filter; otherwise the query filters on MTNO and UN directly.
        String m_MTNOFlag, m_Sql = "";
        if (this.radioSETMTNO_Y.isChecked() == true) {
            m_MTNOFlag = "Y";
        } else {
            m_MTNOFlag = "";
        }
        // N is tested after Y, so N would win if both were checked.
        if (this.radioSETMTNO_N.isChecked() == true) {
            m_MTNOFlag = "N";
        }
        // 取得欲查詢TXD000NAA13 SQL
        m_Sql = "SELECT NAA13.*  ";
        m_Sql = m_Sql + " FROM TXD000NAA13 AS NAA13 ";
        // These base conditions always apply: company, plant, revision and equipment from shared
        // state, each quoted by sqlLiteral.
        m_Sql = m_Sql + "WHERE NAA13.CO=" + sqlLiteral(_AppApplication._current_RVSNO_CO) + " AND NAA13.PMFCT=" + sqlLiteral(_AppApplication._current_RVSNO_PMFCT) + " AND NAA13.RVSNO="+ sqlLiteral(_AppApplication._current_RVSNO) +" AND NAA13.EQNO="+ sqlLiteral(_AppApplication._current_RVSNO_EQNO) +" ";
        // A specific material number narrows the query to that MTNO and UN and ignores the SETMTNO
        // flag, matching initData, which hides that filter in this case.
        if (Utils.isNull(_AppApplication._current_RVSNO_MTNO) == false && Utils.isEqual(_AppApplication._current_RVSNO_MTNO, "*") == false) {
            m_Sql = m_Sql + " AND NAA13.MTNO = "+ sqlLiteral(_AppApplication._current_RVSNO_MTNO) +" AND NAA13.UN="+ sqlLiteral(_AppApplication._current_RVSNO_UN) +" ";
        } else {
            if (Utils.isEqual(m_MTNOFlag, "Y") == true) {
                m_Sql = m_Sql + " AND NAA13.MTNO != '*' ";
            }
            if (Utils.isEqual(m_MTNOFlag, "N") == true) {
                m_Sql = m_Sql + " AND NAA13.MTNO = '*' ";
            }
        }
        // An empty or '*' class adds no KDCLASS condition.
        if (Utils.isEqual(m_RadioKDCLASS, "") == false &&
                Utils.isEqual(m_RadioKDCLASS, "*") == false) {
            m_Sql = m_Sql + " AND NAA13.KDCLASS = " + sqlLiteral(m_RadioKDCLASS) + " ";
        }
        // The grid shows rows in this order: grouped by MTNO, then UN, then KDCLASS.
        m_Sql = m_Sql + " ORDER BY NAA13.MTNO, NAA13.UN, NAA13.KDCLASS, NAA13.TXDAT DESC ";//新增日期從新到舊排序
        // The cursor starts before the first row, so moveToNext both advances and ends the loop
        // once rows run out.
        rs = _AppApplication._databse.getCursorBySql(m_Sql);
        // Each column is read as a blob, decoded as UTF-8 and trimmed; a null column becomes an
        // empty string. Any exception inside a row shows an error toast and skips only that row,
        // and the loop goes on with the next one.
        while (rs.moveToNext()) {
            try {
                TXD000NAA13Vo_ID = "";
                if (rs.getBlob(rs.getColumnIndex("ID")) != null) {
                    TXD000NAA13Vo_ID = new String(rs.getBlob(rs.getColumnIndex("ID")), "UTF8").trim();
                }
                TXD000NAA13Vo_CNTRCO = "";
                if (rs.getBlob(rs.getColumnIndex("CNTRCO")) != null) {
                    TXD000NAA13Vo_CNTRCO = new String(rs.getBlob(rs.getColumnIndex("CNTRCO")), "UTF8").trim();
                }
                TXD000NAA13Vo_CNTRNO = "";
                if (rs.getBlob(rs.getColumnIndex("CNTRNO")) != null) {
                    TXD000NAA13Vo_CNTRNO = new String(rs.getBlob(rs.getColumnIndex("CNTRNO")), "UTF8").trim();
                }
                TXD000NAA13Vo_CNTRNONM = "";
                if (rs.getBlob(rs.getColumnIndex("CNTRNONM")) != null) {
                    TXD000NAA13Vo_CNTRNONM = new String(rs.getBlob(rs.getColumnIndex("CNTRNONM")), "UTF8").trim();
                }
                TXD000NAA13Vo_CO = "";
                if (rs.getBlob(rs.getColumnIndex("CO")) != null) {
                    TXD000NAA13Vo_CO = new String(rs.getBlob(rs.getColumnIndex("CO")), "UTF8").trim();
                }
                TXD000NAA13Vo_PMFCT = "";
                if (rs.getBlob(rs.getColumnIndex("PMFCT")) != null) {
                    TXD000NAA13Vo_PMFCT = new String(rs.getBlob(rs.getColumnIndex("PMFCT")), "UTF8").trim();
                }
                TXD000NAA13Vo_RVSNO = "";
                if (rs.getBlob(rs.getColumnIndex("RVSNO")) != null) {
                    TXD000NAA13Vo_RVSNO = new String(rs.getBlob(rs.getColumnIndex("RVSNO")), "UTF8").trim();
                }
                TXD000NAA13Vo_EQNO = "";
                if (rs.getBlob(rs.getColumnIndex("EQNO")) != null) {
                    TXD000NAA13Vo_EQNO = new String(rs.getBlob(rs.getColumnIndex("EQNO")), "UTF8").trim();
                }
                TXD000NAA13Vo_EQNM = "";
                if (rs.getBlob(rs.getColumnIndex("EQNM")) != null) {
                    TXD000NAA13Vo_EQNM = new String(rs.getBlob(rs.getColumnIndex("EQNM")), "UTF8").trim();
                }
                TXD000NAA13Vo_MTNO = "";
                if (rs.getBlob(rs.getColumnIndex("MTNO")) != null) {
                    TXD000NAA13Vo_MTNO = new String(rs.getBlob(rs.getColumnIndex("MTNO")), "UTF8").trim();
                }
                TXD000NAA13Vo_MTNM = "";
                if (rs.getBlob(rs.getColumnIndex("MTNM")) != null) {
                    TXD000NAA13Vo_MTNM = new String(rs.getBlob(rs.getColumnIndex("MTNM")), "UTF8").trim();
                }
                TXD000NAA13Vo_EGM = "";
                if (rs.getBlob(rs.getColumnIndex("EGM")) != null) {
                    TXD000NAA13Vo_EGM = new String(rs.getBlob(rs.getColumnIndex("EGM")), "UTF8").trim();
                }
                TXD000NAA13Vo_UN = "";
                if (rs.getBlob(rs.getColumnIndex("UN")) != null) {
                    TXD000NAA13Vo_UN = new String(rs.getBlob(rs.getColumnIndex("UN")), "UTF8").trim();
                }
                TXD000NAA13Vo_KDCLASS = "";
                if (rs.getBlob(rs.getColumnIndex("KDCLASS")) != null) {
                    TXD000NAA13Vo_KDCLASS = new String(rs.getBlob(rs.getColumnIndex("KDCLASS")), "UTF8").trim();
                }
                TXD000NAA13Vo_KDCLASSNM = "";
                if (rs.getBlob(rs.getColumnIndex("KDCLASSNM")) != null) {
                    TXD000NAA13Vo_KDCLASSNM = new String(rs.getBlob(rs.getColumnIndex("KDCLASSNM")), "UTF8").trim();
                }
                TXD000NAA13Vo_ACGPEENM = "";
                if (rs.getBlob(rs.getColumnIndex("ACGPEENM")) != null) {
                    TXD000NAA13Vo_ACGPEENM = new String(rs.getBlob(rs.getColumnIndex("ACGPEENM")), "UTF8").trim();
                }
                TXD000NAA13Vo_ACGPEEPATH = "";
                if (rs.getBlob(rs.getColumnIndex("ACGPEEPATH")) != null) {
                    TXD000NAA13Vo_ACGPEEPATH = new String(rs.getBlob(rs.getColumnIndex("ACGPEEPATH")), "UTF8").trim();
                }
                TXD000NAA13Vo_COMT = "";
                if (rs.getBlob(rs.getColumnIndex("COMT")) != null) {
                    TXD000NAA13Vo_COMT = new String(rs.getBlob(rs.getColumnIndex("COMT")), "UTF8").trim();
                }
                TXD000NAA13Vo_ENCRYPTMK = "";
                if (rs.getBlob(rs.getColumnIndex("ENCRYPTMK")) != null) {
                    TXD000NAA13Vo_ENCRYPTMK = new String(rs.getBlob(rs.getColumnIndex("ENCRYPTMK")), "UTF8").trim();
                }
                TXD000NAA13Vo_VNDNO = "";
                if (rs.getBlob(rs.getColumnIndex("VNDNO")) != null) {
                    TXD000NAA13Vo_VNDNO = new String(rs.getBlob(rs.getColumnIndex("VNDNO")), "UTF8").trim();
                }
                TXD000NAA13Vo_TAPDAT = "";
                if (rs.getBlob(rs.getColumnIndex("TAPDAT")) != null) {
                    TXD000NAA13Vo_TAPDAT = new String(rs.getBlob(rs.getColumnIndex("TAPDAT")), "UTF8").trim();
                }
                TXD000NAA13Vo_ULMK = "";
                if (rs.getBlob(rs.getColumnIndex("ULMK")) != null) {
                    TXD000NAA13Vo_ULMK = new String(rs.getBlob(rs.getColumnIndex("ULMK")), "UTF8").trim();
                }

                // The Vo carries all columns read above to the adapter, which receives the
                // finished list.
                TXD000NAA13Vo vo = new TXD000NAA13Vo();
                vo.setID(TXD000NAA13Vo_ID);
                vo.setCNTRCO(TXD000NAA13Vo_CNTRCO);
                vo.setCNTRNO(TXD000NAA13Vo_CNTRNO);
                vo.setCNTRNONM(TXD000NAA13Vo_CNTRNONM);
                vo.setCO(TXD000NAA13Vo_CO);
                vo.setPMFCT(TXD000NAA13Vo_PMFCT);
                vo.setRVSNO(TXD000NAA13Vo_RVSNO);
                vo.setEQNO(TXD000NAA13Vo_EQNO);
                vo.setEQNM(TXD000NAA13Vo_EQNM);
                vo.setMTNO(TXD000NAA13Vo_MTNO);
                vo.setMTNM(TXD000NAA13Vo_MTNM);
                vo.setEGM(TXD000NAA13Vo_EGM);
                vo.setUN(TXD000NAA13Vo_UN);
                vo.setKDCLASS(TXD000NAA13Vo_KDCLASS);
                vo.setKDCLASSNM(TXD000NAA13Vo_KDCLASSNM);
                vo.setACGPEENM(TXD000NAA13Vo_ACGPEENM);
                vo.setACGPEEPATH(TXD000NAA13Vo_ACGPEEPATH);
                vo.setCOMT(TXD000NAA13Vo_COMT);
                vo.setENCRYPTMK(TXD000NAA13Vo_ENCRYPTMK);
                vo.setVNDNO(TXD000NAA13Vo_VNDNO);
                vo.setTAPDAT(TXD000NAA13Vo_TAPDAT);
                vo.setULMK(TXD000NAA13Vo_ULMK);
                _imageUrlList.add(vo);
            } catch (Exception e) {
                RxToast.error("UI錯誤(UI_E_003)(ImageGallerA)");
            }
        }
        if (rs != null) {
            rs.close();
        }
        return _imageUrlList;
    }

    /**
     * Buttons return early, except the album branch, which has no return; any other view, the
     * radio buttons in particular, reaches the reload at the end.
     */
    @Override
    public void onClick(View vs) {
        if (vs == btnCAMERA) {
            // Taps that ButtonUtils.isFastDoubleClick flags are ignored, and the camera opens only
            // when checkCurrentSysTime returns true; otherwise the tap does nothing.
            if (!ButtonUtils.isFastDoubleClick(1)) {
                if (_AppApplication.checkCurrentSysTime() == true) {
                    Intent intent = new Intent();
                    intent.setClass(this, NAA1CameraActivity.class);
                    // With CLEAR_TOP and finish this gallery is closed once the camera screen
                    // starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            return;
        }
        if (vs == btnALBUM) {
            // The album opens only when the last query found at least one record.
            if (_imageUrlList.size() != 0) {
                if (!ButtonUtils.isFastDoubleClick(1)) {
                    Intent intent = new Intent();
                    intent.setClass(this, PhotoCntrnoRvsnoGalleryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
        if (vs == btnExit) {
            if (!ButtonUtils.isFastDoubleClick(1)) {
                this.goActivity("");
            }
            return;
        }
        // 依目前篩選條件重新載入圖片清單
        _imageUrlList = getImages();
        // A new adapter is built on each reload rather than updating the old one.
        ImageCntrnoRvsnoGalleryDataAdapter mAdapter = new ImageCntrnoRvsnoGalleryDataAdapter(this, _imageUrlList);
        recyclerView.setAdapter(mAdapter);
    }

    //　執行切換activity
    private void goActivity(String i_flag) {
        Intent intent = new Intent();
        if (Utils.isEqual(_AppApplication._PRE_ACTIVITY_NAME, "NAA1ListActivity") == true) {
            intent.setClass(this, NAA1ListActivity.class);
        }
        if (Utils.isEqual(_AppApplication._PRE_ACTIVITY_NAME, "NAA1_EntryActivity") == true) {
            intent.setClass(this, NAA1_EntryActivity.class);
        }
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            RxToast.error("檔案過大，請以 4:3 模式及解析度 <= 12MP 進行拍照!!");
            intent.setClass(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the exit button, without the double-click check; the
        // event is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.goActivity("");
        }
        return super.onKeyDown(keyCode, event);
    }
}
