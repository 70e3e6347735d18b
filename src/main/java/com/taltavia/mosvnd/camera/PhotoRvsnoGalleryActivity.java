/*
 * Shows a swipeable gallery of the stored photo files in TXD000NAA13 that match the record keys
 * held on AppApplication. The activity must set its application reference and open the shared
 * database before querying. The resulting list of existing full paths is passed to
 * PhotoRvsnoPagerAdapter, which turns each path into a page. Back returns to
 * ImageRvsnoGalleryActivity, clearing activities above it, and closes this gallery.
 */
package com.taltavia.mosvnd.camera;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 基於ViewPager的照片顯示活動
 */
public class PhotoRvsnoGalleryActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private PhotoRvsnoPagerAdapter photoPagerAdapter;

    /**
     * Built by loadPhotoPathsFromDatabase and shared by reference with the adapter, whose getCount
     * is this list's size.
     */
    private List<String> photoPaths;

    /**
     * Read by PhotoRvsnoPagerAdapter through its cast activity reference, so it must be assigned
     * before any page is decoded.
     */
    public AppApplication _AppApplication;

    private SQLiteDatabase _sqldb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        getSupportActionBar().setTitle("多張照片");

        if (_AppApplication == null) {
            this._AppApplication = (AppApplication) this.getApplication();
        }

        // Opens the shared database only when no earlier screen has done so; the query below
        // depends on it.
        if (_AppApplication._databse == null) {
            //開啟資料庫
            _AppApplication._databse = new DBInit(PhotoRvsnoGalleryActivity.this);
        }

        viewPager = findViewById(R.id.viewPager);

        // The list must be complete before setAdapter, because the pager asks the adapter for its
        // count straight away.
        loadPhotoPathsFromDatabase();
        photoPagerAdapter = new PhotoRvsnoPagerAdapter(this, photoPaths);
        viewPager.setAdapter(photoPagerAdapter);
    }

    private void loadPhotoPathsFromDatabase() {
        photoPaths = new ArrayList<String>();

        // Company, factory, record number and equipment number are each quoted by sqlLiteral
        // before being joined in; results are ordered by ACGPEENM descending, compared as text.
        String _selStrSqlMain = "SELECT " +
                "NAA13.ACGPEEPATH, " +
                "NAA13.ACGPEENM " +
                " FROM TXD000NAA13 AS NAA13" +
                " WHERE NAA13.CO=" + sqlLiteral(this._AppApplication._current_RVSNO_CO) + " " +
                "AND NAA13.PMFCT=" + sqlLiteral(this._AppApplication._current_RVSNO_PMFCT) + " " +
                "AND NAA13.RVSNO=" + sqlLiteral(this._AppApplication._current_RVSNO) + " " +
                " AND NAA13.EQNO=" + sqlLiteral(this._AppApplication._current_RVSNO_EQNO) + " " +
                " ORDER BY ACGPEENM DESC";

        Cursor cursor = _AppApplication._databse.getCursorBySql(_selStrSqlMain);

        while (cursor.moveToNext()) {
            String CAMERA_IMAGES_PATH = "";
            String FileNameWithExt = "";

            try {
                //指建檔建立路徑
                CAMERA_IMAGES_PATH = cursor.getBlob(cursor.getColumnIndex("ACGPEEPATH"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("ACGPEEPATH")), "UTF8").trim();
                //內容編號
                FileNameWithExt = cursor.getBlob(cursor.getColumnIndex("ACGPEENM"))==null?"":new String(cursor.getBlob(cursor.getColumnIndex("ACGPEENM")), "UTF8").trim();

                if (Utils.isNull(CAMERA_IMAGES_PATH)){
                    continue;
                }
                if (Utils.isNull(FileNameWithExt)){
                    continue;
                }
            } catch (Exception ex) {
                // Any failure while reading this row shows a toast and moves to the next row
                // instead of ending the load.
                RxToast.error("UI錯誤(UI_E_003)(PhotoGallery)");
                continue;
            }

            try {
                //指建檔建立路徑 + 內容編號檔案
                String ThePathIMAGEFullName = CAMERA_IMAGES_PATH + "/" + FileNameWithExt;
                // 有存在此多媒體檔
                if (RxFileTool.isFile(ThePathIMAGEFullName)) {
                    photoPaths.add(ThePathIMAGEFullName);
                }
            } catch (Exception ex) {
                continue;
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * null becomes the quoted text 'null', and embedded single quotes are doubled, so the value
     * cannot end the literal early.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Goes back to ImageRvsnoGalleryActivity; finish runs only after startActivity returns, and
     * any exception is swallowed, leaving this screen in place.
     */
    private void goActivity(String i_flag) {
        Intent intent = new Intent();
        intent.setClass(PhotoRvsnoGalleryActivity.this, ImageRvsnoGalleryActivity.class);

        try {
            //清除目標Activity之上的所有Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the Back key's down event, then still lets the superclass handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goActivity("");
        }
        return super.onKeyDown(keyCode, event);
    }
}
