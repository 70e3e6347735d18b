/*
 * Uploads the logged-in vendor and employee's TXD000NAA14 rows whose ULMK is 'N' to the server's
 * /api/uploadNAA14Data endpoint, in batches of at most _UPLOAD_LIMIT_COUNT_PHOTO rows. The
 * constructor does all the work: getUploadData packs one batch as JSON, the batch is posted
 * asynchronously behind a modal progress dialog, and the callback marks rows through updateULMK.
 * After a handled response, checkNotUploadDataCount either sets _TASK_FINISH_FLAG_NAA14 or starts
 * a new instance for the next batch. Batches therefore chain until no 'N' rows remain or a request
 * or response fails.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Ws_naa14data {
    private ProgressDialog progressBar;
    private String[] domainList = null;
    private String platform = "ANDROID";
    private Context _context;
    private Activity _activity;
    private SQLiteDatabase _sqldb;
    private String _keyword;
    private String _ym;
    public AppApplication _AppApplication;

    public Ws_naa14data(Context context, Activity activity, Class clz) {

        this._context = context;
        this._activity = activity;

        if (_AppApplication == null) {
            _AppApplication = (AppApplication) activity.getApplication();
        }

        // Writable handle used only by updateULMK; the reads go through the _databse helper's
        // getCursorBySql instead.
        _sqldb = _AppApplication._databse.getWritableDatabase();

        HashMap<String, String> mapdata = getUploadData();

        String URL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/uploadNAA14Data";
        String JSONDATA = mapdata.get("JSONDATA").toString();

        // getUploadData returns "{}" both when no 'N' rows matched and when its query threw. In
        // either case nothing is sent and the success toast is shown.
        if (JSONDATA.equalsIgnoreCase("{}")) {
            RxToast.success("資料和照片已上傳!!", Toast.LENGTH_LONG);
            return;
        }

        OkHttpClient client = NetWorkOkhttp.getUnsafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);

        RequestBody requestBody = RequestBody.create(JSONDATA, MediaType.get("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .post(requestBody)
                .url(URL)
                .build();

        // Not cancelable, so the dialog stays up until one of the callbacks dismisses it.
        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("檢查記錄表上傳中...");
        progressBar.setCancelable(false);
        progressBar.show();
        //非同步post請求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This runs on an OkHttp worker thread, so the toast is posted to the UI thread;
                // the rows keep ULMK 'N' and are retried on the next upload.
                if (!_activity.isFinishing() && progressBar != null && progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                _activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The whole body is read as one string; a non-JSON body makes the next line throw
                // into the catch below.
                String WSData = response.body().string();
                try {
                    JSONObject obj = new JSONObject(WSData);
                    String Code = obj.optString("code");
                    // other codes end the upload with the server's message; the rows stay 'N'
                    if (!Code.equalsIgnoreCase("0") && !Code.equalsIgnoreCase("2")) throw new IOException(obj.optString("msg"));
                    // getString throws when ID is absent, so even a code "0" reply without ID ends
                    // in the error toast and marks nothing.
                    String ID = obj.getString("ID");

                    // Code "2" marks the row 'A' and code "0" marks it 'Y'. Either way it leaves
                    // the 'N' set, e.g. a reply {"code":"0","ID":"15"} sets ULMK='Y' on ID 15.
                    if (!Code.equalsIgnoreCase("0")) {
                        if (Code.equalsIgnoreCase("2")) {
                            updateULMK(ID, "A");
                        }
                    }

                    if (Code.equalsIgnoreCase("0")) {
                        updateULMK(ID, "Y");
                    }

                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // True means no 'N' rows remain (or the count query failed), which
                                // ends the chain.
                                if (checkNotUploadDataCount()) {
                                    _AppApplication._TASK_FINISH_FLAG_NAA14 = true;

                                    _activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                RxToast.warning("資料和照片已上傳!!");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                } else {
                                    _AppApplication._TASK_FINISH_FLAG_NAA14 = false;

                                    // upload the next batch
                                    new Ws_naa14data(_context, _activity, DataExchangeActivity.class);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    _activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
                } finally {
                    // Runs on success and failure alike, so the dialog never outlives the response
                    // handling.
                    if (progressBar != null) {
                        progressBar.dismiss();
                    }
                }
            }
        });

    }


    /**
     * Stamps ULMK and ULDAT (from Utils.getDate) for every row with this ID. Exceptions are
     * swallowed, so a failed update leaves the row 'N' and the caller cannot tell.
     */
    private void updateULMK(String id, String ulmk) {
        String schSql = "UPDATE TXD000NAA14 SET ULMK=? , ULDAT=? WHERE ID=? ";
        try {
            _sqldb.execSQL(schSql, new Object[]{ulmk, Utils.getDate(), id});
        } catch (Exception e) {
        }
    }

    /**
     * Builds one JSON object per row, joined by ", " with no enclosing brackets. For example, two
     * rows give "{...}, {...}" after the trailing separator is cut.
     */
    private HashMap<String, String> getUploadData() {
        HashMap<String, String> mapdata = new HashMap<>();
        Cursor c = null;
        StringBuffer jsonBuff = new StringBuffer();
        try {

            c = _AppApplication._databse.getCursorBySql("SELECT * FROM TXD000NAA14 WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' AND TXEMP='" + _AppApplication._LOGIN_EMPID + "' AND ULMK='N' ORDER BY ID LIMIT " + _AppApplication._UPLOAD_LIMIT_COUNT_PHOTO);

            while (c.moveToNext()) {

                String strKeyID = "";
                boolean bupd = false;
                try {
                    StringBuffer tmpBuff = new StringBuffer();


                    // The ID is read first and on its own so the finally block can still mark the
                    // row when packing a later column fails.
                    byte[] byKeyID = ((c.getBlob(c.getColumnIndex("ID")) == null) ? new byte[0] : c.getBlob(c.getColumnIndex("ID")));
                    strKeyID = ((byKeyID.length == 0) ? "" : new String(byKeyID, "UTF8").trim());

                    String[] colnames = c.getColumnNames();
                    int cnt = colnames.length;
                    String quoted = "";
                    for (int i = 0; i < cnt; ++i) {
                        try {

                            // Every column is read as a blob and decoded as UTF-8. A null or empty
                            // value becomes "", and surrounding spaces are trimmed.
                            byte[] bytes = ((c.getBlob(c.getColumnIndex(colnames[i])) == null) ? new byte[0] : c.getBlob(c.getColumnIndex(colnames[i])));
                            String value = ((bytes.length == 0) ? "" : new String(bytes, "UTF8").trim());
                            quoted = JSONObject.quote(value);
                            tmpBuff.append("\"" + colnames[i] + "\" : " + quoted + ", ");
                        } catch (Exception e) {
                            // A column that cannot be read is sent as "" instead of dropping the
                            // whole row.
                            tmpBuff.append("\"" + colnames[i] + "\" : \"\", ");
                        }
                    }

                    // The login vendor, employee and token are added to every row object, not once
                    // per request.
                    tmpBuff.append("\"CHECKVNDNO\" : " + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", ");
                    tmpBuff.append("\"CHECKEMPID\" : " + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", ");
                    tmpBuff.append("\"TOKEN\" : " + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", ");

                    bupd = true;


                    jsonBuff.append("{");
                    // Removes the final ", " left by the loop, e.g. "\"A\" : \"1\", " becomes
                    // "\"A\" : \"1\"".
                    jsonBuff.append(tmpBuff.toString().substring(0, tmpBuff.toString().length() - 2));
                    jsonBuff.append("}, ");

                } catch (Exception ex) {
                    bupd = false;
                } finally {
                    // rows that could not be packed are marked 'A'
                    if (!bupd) updateULMK(strKeyID, "A");
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }

            // An empty buffer means no row could be packed. The finish flag is set here, before
            // any network call.
            if (jsonBuff.length() == 0) {
                _AppApplication._TASK_FINISH_FLAG_NAA14 = true;
                mapdata.put("JSONDATA", "{}");

                return mapdata;
            } else {
                mapdata.put("JSONDATA", jsonBuff.toString().substring(0, jsonBuff.toString().length() - 2));
            }
        } catch (Exception e) {
            // Any failure, including in the query, also yields "{}". The constructor then sends
            // nothing, but the finish flag is not set on this path.
            mapdata.put("JSONDATA", "{}");
        }

        return mapdata;
    }


    /**
     * Returns true only when the COUNT of this user's 'N' rows is 0. It starts as true, so a
     * failed query also reports nothing pending, while a count of 3 returns false.
     */
    public boolean checkNotUploadDataCount() {
        boolean bRet = true;
        try {
            String strSQL = "SELECT COUNT(*)  AS CNT FROM TXD000NAA14 WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' AND TXEMP='" + _AppApplication._LOGIN_EMPID + "' AND ULMK='N' ";

            Cursor c = _AppApplication._databse.getCursorBySql(strSQL);
            while (c.moveToNext()) {
                try {
                    int nRecordCnt = c.getInt(c.getColumnIndex("CNT"));
                    bRet = (nRecordCnt == 0) ? true : false;
                } catch (Exception ex) {
                }
            }

            if (c != null) {
                c.close();
            }

        } catch (Exception ex) {
        }

        return bRet;
    }
}
