/*
 * Shows the photo records stored for the current RVSNO and EQNO, and lets the user go on to the
 * camera, to the album view or back to the list. onCreate first runs initApp, which binds the
 * views, creates the shared DBInit if needed and sets up a two-column grid. It then runs initData,
 * which fills the header texts and loads TXD000NAA13 rows into _imageUrlList for
 * ImageRvsnoGalleryDataAdapter. The company, PMFCT, RVSNO and EQNO used as filters all come from
 * the AppApplication object, so they must be set before this screen opens. Every navigation starts
 * the next screen with FLAG_ACTIVITY_CLEAR_TOP and then finishes this one.
 */
package com.taltavia.mosvnd.camera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltavia.mosvnd.LoginActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.adapter.ImageRvsnoGalleryDataAdapter;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.vo.TXD000NAA13Vo;
import com.taltavia.mosvnd.wkmgt.RvsnoListActivity;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;

/**
 * 點選受檢單進入拍照頁面
 */
public class ImageRvsnoGalleryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Two-column grid set up in initApp; its adapter is attached only in initData, so the grid
     * stays empty until initData runs.
     */
    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;

    /**
     * Raw list holding one TXD000NAA13Vo per loaded row; getImages replaces it, and onClick reads
     * its size to decide whether the album button does anything.
     */
    ArrayList _imageUrlList = new ArrayList<>();

    /**
     * Application object that carries the current selection values, the shared database and flags
     * between screens; it is fetched in initApp when still null.
     */
    public AppApplication _AppApplication;
    private TextView txtRVSNO;
    private TextView txtEQNO;
    private Button btnCAMERA;
    private Button btnALBUM;
    private Button btnExit;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rvsno_image_gallery);

        // Order matters: initData reads the TextViews, the RecyclerView and _AppApplication, and
        // initApp is what sets them up.
        initApp();
        initData();
    }

    public void initApp() {

        // 放寬 VmPolicy，允許以 file:// Uri 傳遞檔案
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (_AppApplication == null)
            _AppApplication = ((AppApplication) this.getApplication());

        // The title joins the current RVSNO and EQNO; for example RVSNO A01 and EQNO E9 give
        // 清單:A01 - E9.
        getSupportActionBar().setTitle("清單:" + _AppApplication._current_RVSNO + " - " + _AppApplication._current_RVSNO_EQNO);

        // The DBInit is created once and kept on the application object, and it must exist before
        // getImages runs its query.
        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }

        txtRVSNO = findViewById(R.id.txtRVSNO);
        txtEQNO = findViewById(R.id.txtEQNO);
        btnCAMERA = findViewById(R.id.btnCAMERA);
        btnCAMERA.setOnClickListener(this);
        btnALBUM = findViewById(R.id.btnALBUM);
        btnALBUM.setOnClickListener(this);
        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        imageView = findViewById(R.id.imageView);

        recyclerView = findViewById(R.id.recyclerView);

        // Span count 2 puts two cells on each row.
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // The flag is cleared every time this screen is created, so a true value seen later was
        // set after it opened.
        _AppApplication._IS_SHOW_CAMERA_SUCCESS = false;
    }

    public void initData() {

        txtRVSNO.setText(_AppApplication._current_RVSNO);
        txtEQNO.setText(_AppApplication._current_RVSNO_EQNO);

        // The loaded list goes to the adapter and also stays in the field, so the album button can
        // test it for emptiness.
        _imageUrlList = getImages();

        ImageRvsnoGalleryDataAdapter adapter = new ImageRvsnoGalleryDataAdapter(this, _imageUrlList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the SELECT from the four current selection values, each quoted through escapeSql, and
     * turns every cursor row into a TXD000NAA13Vo. Rows come back sorted by TXDAT descending and
     * keep that order in the list. An empty result gives an empty list.
     */
    private ArrayList getImages() {
        _imageUrlList = new ArrayList<>();
        String sql = "SELECT NAA13.* ";
        sql += "  FROM TXD000NAA13 AS NAA13";
        // Each filter value is wrapped in single quotes after escaping, so a value such as O'K
        // becomes 'O''K' and stays a single literal.
        sql += " WHERE NAA13.CO='" + escapeSql(_AppApplication._current_RVSNO_CO) + "' ";
        sql += " AND NAA13.PMFCT='" + escapeSql(_AppApplication._current_RVSNO_PMFCT) + "' ";
        sql += " AND NAA13.RVSNO='" + escapeSql(_AppApplication._current_RVSNO) + "' ";
        sql += " AND NAA13.EQNO='" + escapeSql(_AppApplication._current_RVSNO_EQNO) + "' ";

        sql += " ORDER BY NAA13.TXDAT DESC ";

        Cursor cursor = _AppApplication._databse.getCursorBySql(sql);

        // One pass over the rows; a failure while reading a row shows the toast and skips only
        // that row, so the list can hold fewer items than the cursor has rows.
        while (cursor.moveToNext()) {
            try {
                //ID
                String ID = "";
                // Each column is read as a blob, decoded as UTF-8 and trimmed of surrounding
                // blanks, and a SQL NULL becomes an empty string; the same pattern repeats for
                // every column below.
                if (cursor.getBlob(cursor.getColumnIndex("ID")) == null)
                    ID = "";
                else
                    ID = new String(cursor.getBlob(cursor.getColumnIndex("ID")), "UTF8").trim();

                //CNTRCO
                String CNTRCO = "";
                if (cursor.getBlob(cursor.getColumnIndex("CNTRCO")) == null)
                    CNTRCO = "";
                else
                    CNTRCO = new String(cursor.getBlob(cursor.getColumnIndex("CNTRCO")), "UTF8").trim();

                //CNTRNO
                String CNTRNO = "";
                if (cursor.getBlob(cursor.getColumnIndex("CNTRNO")) == null)
                    CNTRNO = "";
                else
                    CNTRNO = new String(cursor.getBlob(cursor.getColumnIndex("CNTRNO")), "UTF8").trim();

                //CNTRNONM
                String CNTRNONM = "";
                if (cursor.getBlob(cursor.getColumnIndex("CNTRNONM")) == null)
                    CNTRNONM = "";
                else
                    CNTRNONM = new String(cursor.getBlob(cursor.getColumnIndex("CNTRNONM")), "UTF8").trim();

                //CO
                String CO = "";
                if (cursor.getBlob(cursor.getColumnIndex("CO")) == null)
                    CO = "";
                else
                    CO = new String(cursor.getBlob(cursor.getColumnIndex("CO")), "UTF8").trim();

                //PMFCT
                String PMFCT = "";
                if (cursor.getBlob(cursor.getColumnIndex("PMFCT")) == null)
                    PMFCT = "";
                else
                    PMFCT = new String(cursor.getBlob(cursor.getColumnIndex("PMFCT")), "UTF8").trim();

                //RVSNO
                String RVSNO = "";
                if (cursor.getBlob(cursor.getColumnIndex("RVSNO")) == null)
                    RVSNO = "";
                else
                    RVSNO = new String(cursor.getBlob(cursor.getColumnIndex("RVSNO")), "UTF8").trim();

                //EQNO
                String EQNO = "";
                if (cursor.getBlob(cursor.getColumnIndex("EQNO")) == null)
                    EQNO = "";
                else
                    EQNO = new String(cursor.getBlob(cursor.getColumnIndex("EQNO")), "UTF8").trim();

                //EQNM
                String EQNM = "";
                if (cursor.getBlob(cursor.getColumnIndex("EQNM")) == null)
                    EQNM = "";
                else
                    EQNM = new String(cursor.getBlob(cursor.getColumnIndex("EQNM")), "UTF8").trim();

                //MTNO
                String MTNO = "";
                if (cursor.getBlob(cursor.getColumnIndex("MTNO")) == null)
                    MTNO = "";
                else
                    MTNO = new String(cursor.getBlob(cursor.getColumnIndex("MTNO")), "UTF8").trim();

                //MTNM
                String MTNM = "";
                if (cursor.getBlob(cursor.getColumnIndex("MTNM")) == null)
                    MTNM = "";
                else
                    MTNM = new String(cursor.getBlob(cursor.getColumnIndex("MTNM")), "UTF8").trim();

                //EGM
                String EGM = "";
                if (cursor.getBlob(cursor.getColumnIndex("EGM")) == null)
                    EGM = "";
                else
                    EGM = new String(cursor.getBlob(cursor.getColumnIndex("EGM")), "UTF8").trim();

                //UN
                String UN = "";
                if (cursor.getBlob(cursor.getColumnIndex("UN")) == null)
                    UN = "";
                else
                    UN = new String(cursor.getBlob(cursor.getColumnIndex("UN")), "UTF8").trim();

                //KDCLASS
                String KDCLASS = "";
                if (cursor.getBlob(cursor.getColumnIndex("KDCLASS")) == null)
                    KDCLASS = "";
                else
                    KDCLASS = new String(cursor.getBlob(cursor.getColumnIndex("KDCLASS")), "UTF8").trim();

                //KDCLASSNM
                String KDCLASSNM = "";
                if (cursor.getBlob(cursor.getColumnIndex("KDCLASSNM")) == null)
                    KDCLASSNM = "";
                else
                    KDCLASSNM = new String(cursor.getBlob(cursor.getColumnIndex("KDCLASSNM")), "UTF8").trim();

                //ACGPEENM
                String ACGPEENM = "";
                if (cursor.getBlob(cursor.getColumnIndex("ACGPEENM")) == null)
                    ACGPEENM = "";
                else
                    ACGPEENM = new String(cursor.getBlob(cursor.getColumnIndex("ACGPEENM")), "UTF8").trim();

                //ACGPEEPATH
                String ACGPEEPATH = "";
                if (cursor.getBlob(cursor.getColumnIndex("ACGPEEPATH")) == null)
                    ACGPEEPATH = "";
                else
                    ACGPEEPATH = new String(cursor.getBlob(cursor.getColumnIndex("ACGPEEPATH")), "UTF8").trim();

                //COMT
                String COMT = "";
                if (cursor.getBlob(cursor.getColumnIndex("COMT")) == null)
                    COMT = "";
                else
                    COMT = new String(cursor.getBlob(cursor.getColumnIndex("COMT")), "UTF8").trim();

                //ENCRYPTMK
                String ENCRYPTMK = "";
                if (cursor.getBlob(cursor.getColumnIndex("ENCRYPTMK")) == null)
                    ENCRYPTMK = "";
                else
                    ENCRYPTMK = new String(cursor.getBlob(cursor.getColumnIndex("ENCRYPTMK")), "UTF8").trim();

                //VNDNO
                String VNDNO = "";
                if (cursor.getBlob(cursor.getColumnIndex("VNDNO")) == null)
                    VNDNO = "";
                else
                    VNDNO = new String(cursor.getBlob(cursor.getColumnIndex("VNDNO")), "UTF8").trim();

                //TAPDAT
                String TAPDAT = "";
                if (cursor.getBlob(cursor.getColumnIndex("TAPDAT")) == null)
                    TAPDAT = "";
                else
                    TAPDAT = new String(cursor.getBlob(cursor.getColumnIndex("TAPDAT")), "UTF8").trim();

                //ULMK
                String ULMK = "";
                if (cursor.getBlob(cursor.getColumnIndex("ULMK")) == null)
                    ULMK = "";
                else
                    ULMK = new String(cursor.getBlob(cursor.getColumnIndex("ULMK")), "UTF8").trim();

                // All 22 values are copied in as read; the value object gets no defaults beyond
                // the empty strings set above.
                TXD000NAA13Vo vo = new TXD000NAA13Vo();
                vo.setID(ID);
                vo.setCNTRCO(CNTRCO);
                vo.setCNTRNO(CNTRNO);
                vo.setCNTRNONM(CNTRNONM);
                vo.setCO(CO);
                vo.setPMFCT(PMFCT);
                vo.setRVSNO(RVSNO);
                vo.setEQNO(EQNO);
                vo.setEQNM(EQNM);
                vo.setMTNO(MTNO);
                vo.setMTNM(MTNM);
                vo.setEGM(EGM);
                vo.setUN(UN);
                vo.setKDCLASS(KDCLASS);
                vo.setKDCLASSNM(KDCLASSNM);
                vo.setACGPEENM(ACGPEENM);
                vo.setACGPEEPATH(ACGPEEPATH);
                vo.setCOMT(COMT);
                vo.setENCRYPTMK(ENCRYPTMK);
                vo.setVNDNO(VNDNO);
                vo.setTAPDAT(TAPDAT);
                vo.setULMK(ULMK);

                _imageUrlList.add(vo);

            } catch (Exception Ex) {
                RxToast.error("UI錯誤(UI_E_003)(ImageGallerA)");
            }
        }

        // The cursor is closed only after the loop has read every row.
        if (cursor != null)
            cursor.close();

        return _imageUrlList;
    }

    // SQL 字串常值跳脫單引號
    private static String escapeSql(String value) {
        // String.valueOf turns a null value into the text null, which the query then matches
        // literally.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onClick(View v) {

        // The camera button opens CustomRvsnoCameraActivity only when ButtonUtils does not report
        // a repeat click and checkCurrentSysTime returns true; otherwise the click does nothing.
        if (v == btnCAMERA) {
            if (!ButtonUtils.isFastDoubleClick(1)) {

                if (_AppApplication.checkCurrentSysTime()) {
                    Intent intent = new Intent();
                    intent.setClass(ImageRvsnoGalleryActivity.this, CustomRvsnoCameraActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        } else if (v == btnALBUM) {
            // The album button does nothing while no rows are loaded, so PhotoRvsnoGalleryActivity
            // is opened only when there is at least one record.
            if (_imageUrlList.size() != 0) {
                if (!ButtonUtils.isFastDoubleClick(1)) {
                    Intent intent = new Intent();
                    intent.setClass(ImageRvsnoGalleryActivity.this, PhotoRvsnoGalleryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
        // Exit is tested with a separate if rather than else-if; v matches at most one button, so
        // only one branch runs per click.
        if (v == btnExit) {
            //結束作業
            if (!ButtonUtils.isFastDoubleClick(1)) {
                goActivity("");
            }
        }
    }

    /**
     * Returns to RvsnoListActivity and finishes this screen; both the exit button and the back key
     * come through here.
     */
    private void goActivity(String i_flag) {
        //結束作業
        Intent intent = new Intent();

        try {
            intent.setClass(ImageRvsnoGalleryActivity.this, RvsnoListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            RxToast.error("檔案過大，請以 4:3 模式及解析度 <= 12MP 進行拍照!!");
            intent.setClass(ImageRvsnoGalleryActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int i_keyCode, KeyEvent i_event) {
        // Back on key-down leaves for the list screen, and the event is still passed on to
        // super.onKeyDown afterwards.
        if (i_keyCode == KeyEvent.KEYCODE_BACK) {
            if (i_event.getAction() == KeyEvent.ACTION_DOWN) {
                goActivity("");
            }
        }

        return super.onKeyDown(i_keyCode, i_event);
    }
}
