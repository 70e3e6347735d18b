package com.taltavia.mosvnd.wkmgt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.view.RxToast;

/**
 * Reads the image file off the UI thread, then starts ShowImageActivity and finishes the calling
 * activity. A failure to start it is shown as a warning and the calling activity stays.
 */
public class ShowImageTask extends AsyncTask<Void, Void, String>
{
    /*
    公開繼承AsyncTask<Void, Void, String> {
    輸入的類型變數,    進     度     回     報     型     別,  結     果     回     報     型     別
    */
    private boolean _showNenworkError = false;
    private ProgressDialog progressBar;
    private Context mContext;
    private Activity mActivity;
    private String errMsg = "";
    public Bundle _bundle;

    public AppApplication _AppApplication;

    public ShowImageTask(Context context,Activity activityt) {
        this.mContext=context;
        this.mActivity=activityt;

        // The application object is taken from the activity, so the activity must not be null.
        if (_AppApplication == null) {
            _AppApplication = (AppApplication) mActivity.getApplication();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so it stays up until the dismiss below.
        progressBar = new ProgressDialog(mActivity);
        progressBar.setMessage("圖片載入中...");
        progressBar.setCancelable(false);
        progressBar.show();
    }

    @Override
    protected String doInBackground(Void... s) {
        String n_FileFullPath = _AppApplication._IMAGES_SHOW_FILENAME;
        //讀取檔案
        try {

            byte[] new_byte;
            byte[] bytes = RxFileTool.readFile2Bytes(n_FileFullPath);
            // The bundle carries the path under "IMAGEPATH", not the image bytes, which can exceed
            // the binder's transaction limit. ShowImageActivity itself reads and decrypts the file
            // from _IMAGES_SHOW_FILENAME.
            if (_AppApplication._IMAGES_DES3_ENCRYPT == true) {
                new_byte = DES3Utils.decryptMode(bytes);
            }
            else
            {
                new_byte = null;
            }

            _bundle = new Bundle();
            _bundle.putString("IMAGEPATH", n_FileFullPath);

            //顯示圖片
            Intent showImageIntent = new Intent(mContext, ShowImageActivity.class);
            showImageIntent.putExtras(_bundle);
            showImageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(showImageIntent);

            mActivity.finish();

        } catch (Exception ex) {
            //出錯時由 onPostExecute 提示
            errMsg = "載入照片失敗!";
        }

        // Reached after success and after a failure alike, so the dialog is closed either way;
        // the result is "OK" or the message onPostExecute shows.
        if(progressBar != null) {
            progressBar.dismiss();
        }

        return errMsg.isEmpty() ? "OK" : errMsg;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (!s.equals("OK")) {
            RxToast.warning(s);
        }
    }

}
