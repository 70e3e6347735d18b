/*
 * Opens the device camera app to take one photo for the current RVSNO, then checks the stored
 * file. onCreate builds the folder and a new ID-based .jpg name, puts both in
 * _AppApplication._CAMERA_BUNDLE, and asks the camera to write straight to that file.
 * onSaveInstanceState keeps the folder and ID, so a recreated screen points at the same file. When
 * the camera returns OK, a file above 3 MB is recompressed and nextActivity opens; on cancel or
 * the back key the stop flag is set and preActivity opens, and subclasses can override these two
 * protected methods to change where the screen goes.
 */
package com.taltavia.mosvnd.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.tamsiree.rxkit.RxPhotoTool;
import com.tamsiree.rxkit.RxTimeTool;
import com.tamsiree.rxkit.RxTool;
import com.tamsiree.rxkit.view.RxToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 取像相機 */
public class NAA1CameraActivity extends Activity {
    private static final String TAG = "NAA1CameraActivity";
    public AppApplication _AppApplication;
    public String dir_str;
    public String _FILENAME;
    public Uri _uri = null;
    public int _RotateDegree;
    // 最大檔案大小 (3MB)
    private static final long MAX_FILE_SIZE = 3 * 1024 * 1024;
    /**
     * Built in onCreate from dir_str and _FILENAME; onActivityResult, deleteLastCapturedImage and
     * compressImage all act on this path.
     */
    private File photoFile;
    Context ctx;
    Activity act;
    private Bundle _bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 放寬 VmPolicy，允許以 file:// Uri 傳給相機 (android.os.FileUriExposedException)
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        if (_AppApplication == null)
            _AppApplication = ((AppApplication) this.getApplication());

        // Photos are grouped in one folder per CO_PMFCT_RVSNO under _PHOTO_PATH/NAA1. A screen
        // recreated while the camera app is open keeps the folder and ID it gave the camera.
        dir_str = savedInstanceState != null ? savedInstanceState.getString("DIR_STR") : _AppApplication._PHOTO_PATH + "/NAA1/" + _AppApplication._current_RVSNO_CO + "_" + _AppApplication._current_RVSNO_PMFCT + "_" + _AppApplication._current_RVSNO;

        File fileD = new File(dir_str);
        if (!fileD.exists()) {
            // mkdirs also creates any missing parent folders, such as NAA1 itself.
            fileD.mkdirs();
        }

        // A new ID is the upper-cased Md5 of the current time string, the login employee ID and
        // _UNIQUE_SERIAL_NUMBE, so each new capture gets a fresh name; a recreated screen reuses
        // the saved ID, so _FILENAME still names the file the camera is writing.
        _AppApplication._current_ID = savedInstanceState != null ? savedInstanceState.getString("ID") : RxTool.Md5(RxTimeTool.getCurTimeString() + _AppApplication._LOGIN_EMPID + _AppApplication._UNIQUE_SERIAL_NUMBE).toUpperCase();
        _FILENAME = _AppApplication._current_ID + ".jpg";

        _uri = RxPhotoTool.createImagePathUri(NAA1CameraActivity.this);

        // A new bundle replaces any earlier one on each creation and holds the folder and file
        // name of this capture.
        _AppApplication._CAMERA_BUNDLE = new Bundle();
        _AppApplication._CAMERA_BUNDLE.putString("DIR_STR", dir_str);
        _AppApplication._CAMERA_BUNDLE.putString("FILENAME", _FILENAME);

        ctx = this;
        act = this;

        RxToast.info("請以 4:3 模式及解析度 <= 12MP 進行拍照!!", Toast.LENGTH_LONG);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFile = new File(dir_str + "/" + _FILENAME);
        // With EXTRA_OUTPUT the camera writes the full image into photoFile, so onActivityResult
        // ignores the returned intent's data and checks the file itself.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        // Request code 0 is the only request this activity makes, so onActivityResult does not
        // check it. A recreated screen waits for the result of the camera app already open.
        if (savedInstanceState == null) {
            startActivityForResult(cameraIntent, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DIR_STR", dir_str);
        outState.putString("ID", _AppApplication._current_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // File.length returns 0 for a missing file, so only a file on disk larger than
            // 3,145,728 bytes is recompressed.
            if (photoFile.length() > MAX_FILE_SIZE) {
                compressImage(photoFile, MAX_FILE_SIZE);
            }
            Intent intent = new Intent(NAA1CameraActivity.this, nextActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Any result other than OK, such as cancelling inside the camera app, is handled as a
            // stopped capture.
            _AppApplication.playErrorSound();
            _AppApplication._CAMERA_STOP_FLAG=true;
            toPreActivity();
        }
    }

     //* 返回上一頁.
     public void toPreActivity() {

         Intent intent = new Intent();
         intent.setClass(NAA1CameraActivity.this, preActivity());
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
         finish();
     }

     //* 拍照後的下一頁
     protected Class<?> nextActivity() {
         return TransitionsCntrnoRvsnoActivity.class;
     }

     //* 取消時返回的頁
     protected Class<?> preActivity() {
         return ImageGalleryActivity.class;
     }

     //* 刪除1張照片，剛從相機拍照的
     public void deleteLastCapturedImage(){

         Cursor cursorLastCapture = null;
         try {
             String[] cursorCols = new String[]{MediaStore.Images.ImageColumns.SIZE,MediaStore.Images.ImageColumns.DISPLAY_NAME,MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID};

             Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

             // Only rows of the file this screen asked the camera to write are listed.
             if (uri != null)
                 cursorLastCapture = managedQuery(uri, cursorCols, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{photoFile.getAbsolutePath()}, null);

             // Deletes the row this query lists last. Nothing is deleted when the query returns no
             // rows.
             if (cursorLastCapture != null && cursorLastCapture.moveToLast()) {
                 getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + cursorLastCapture.getString(cursorLastCapture.getColumnIndex(MediaStore.Images.Media._ID)), null);
             }
         } finally {
             if (cursorLastCapture != null)
                 cursorLastCapture.close();
         }
     }

    @Override
    public boolean onKeyDown(int i_keyCode, KeyEvent i_event) {
        if (i_keyCode == KeyEvent.KEYCODE_BACK) {
            if (i_event.getAction() == KeyEvent.ACTION_DOWN) {
                // 拍攝取消，停止flag
                _AppApplication._CAMERA_STOP_FLAG = true;
                // Any media entry for the pending file is removed before leaving; the rest matches
                // the cancel path of onActivityResult, minus the error sound.
                deleteLastCapturedImage();
                toPreActivity();
            }
        }

        return super.onKeyDown(i_keyCode, i_event);
    }

     /**
      * Compress the image at the specified path.
      */
     private void compressImage(File i_file
             , long i_maxSize) {
         try {
             BitmapFactory.Options options = new BitmapFactory.Options();
             options.inJustDecodeBounds = true;

             BitmapFactory.decodeFile(i_file.getAbsolutePath(), options);

             int outHeight = options.outHeight;
             int outWidth = options.outWidth;

             // ARGB_8888 uses four bytes to store each pixel; double the sample size until it fits
             int sampleSize = 1;
             // Worked example: a 4000x3000 photo needs 48,000,000 bytes at size 1, 12,000,000 at 2
             // and 3,000,000 at 4, which is under 3,145,728, so it decodes at 4 to about 1000x750.
             while (outHeight / sampleSize * (outWidth / sampleSize) * 4 > i_maxSize) {
                 sampleSize *= 2;
             }

             options.inSampleSize = sampleSize;
             options.inJustDecodeBounds = false;

             Bitmap bitmap = BitmapFactory.decodeFile(i_file.getAbsolutePath(), options);

             // Opening the stream truncates the original file, so the JPEG written here replaces
             // it in place.
             try (FileOutputStream out = new FileOutputStream(i_file)) {
                 bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                 out.flush();
                 out.close();

                 //檔案過大，直接刪除 &  返回
                 if (i_file.length() > i_maxSize) {
                     RxToast.error("圖片解析度過高，請調低解析度再拍攝。", Toast.LENGTH_LONG);
                     i_file.delete();
                     toPreActivity();
                 }
             }
         } catch (IOException e) {
             e.printStackTrace();
         }
     }
}
