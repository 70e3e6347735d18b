/*
 * Uploads rows of TXD000NA018 whose ULMK is 'N' for the logged-in vendor and employee, one request
 * at a time. Each constructor call reads a batch through getUploadData and posts it. On a reply
 * with code "0" or "2" it marks the row named by the reply's ID through updateULMK and builds a
 * new instance for the next batch. On NA017ListActivity the list is refreshed when the chain
 * stops, which happens when the batch comes back empty or a request or reply fails. The database
 * handle is set in the constructor and shared by all three helpers.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.CursorUtils;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.NA017ListActivity;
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

public class Ws_na018data {
    private Context _context;
    private Activity _activity;
    public AppApplication _AppApplication;
    private SQLiteDatabase _sqldb;
    private ProgressDialog progressBar;
    public Ws_na018data(final Context context, final Activity activity, final Class NextActivity) {
        _context = context;
        _activity = activity;

        if (_AppApplication == null) {
            _AppApplication = (AppApplication) _activity.getApplication();
        }
        // The handle must be set before getUploadData, which reads the pending rows at once on the
        // calling thread; when chained from Ws_na017data or from a previous reply, that is the UI
        // thread.
        _sqldb = _AppApplication._databse.getWritableDatabase();
        HashMap<String, String> _HM = getUploadData();
        String DEF_SERVER_PROTOCOL = _AppApplication._DEF_SERVER_PROTOCOL;
        String URL = DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP
                + _AppApplication._DEF_CONTEXT_PATH + "/api/uploadNA018Data";

        // getUploadData sets "JSONDATA" on every path that returns, so the lookup finds a value;
        // "{}" means no row was serialized.
        String JsonStr = _HM.get("JSONDATA").toString();
        // With nothing to send, no dialog or request is made and the list is refreshed at once;
        // this is how the recursive chain ends.
        if(JsonStr.equalsIgnoreCase("{}")){
            if (_activity instanceof NA017ListActivity){
                ((NA017ListActivity) _activity).initData();
            }
            return;
        }

        OkHttpClient _OkHttpClient = NetWorkOkhttp.getSafeOkHttpClient(DEF_SERVER_PROTOCOL);

        RequestBody _RequestBody = RequestBody.create(JsonStr, MediaType.parse("application/json; charset=utf-8"));
        Request _Request = new Request.Builder().post(_RequestBody).url(URL).build();

        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("通知已讀資料上傳中...");
        progressBar.setCancelable(false);
        progressBar.show();

        _OkHttpClient.newCall(_Request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request ends the chain with its message and refreshes the list. Its rows
                // stay 'N' and are picked up by the next run.
                if (!_activity.isFinishing()) {
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT);
                        if (_activity instanceof NA017ListActivity) {
                            ((NA017ListActivity) _activity).initData();
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.body()==null){
                    return;
                }
                String ResultStr = response.body().string();
                try {
                    JSONObject responseObject = new JSONObject(ResultStr);

                    String respCode = responseObject.optString("code");
                    // The reply's ID selects the row to mark. Code "0" sets 'Y', code "2" sets
                    // 'A', and any other code ends the chain like a failed request, leaving it 'N'.
                    if (!respCode.equalsIgnoreCase("0") && !respCode.equalsIgnoreCase("2")) throw new IOException(responseObject.optString("msg"));
                    String respID = responseObject.optString("ID");

                    // Either mark takes the row out of the ULMK='N' selection: code "2" with ID
                    // "12" sets row 12 to 'A', so the next getUploadData call moves past it.
                    if (!respCode.equalsIgnoreCase("0")){
                        if(respCode.equalsIgnoreCase("2")) {
                            updateULMK(respID, "A");
                        }
                    }else {
                        updateULMK(respID, "Y");
                    }
                    // Continue with the next batch of pending rows
                    _activity.runOnUiThread(() -> {
                        // This instance's dialog is closed before the next instance shows its own.
                        if (progressBar != null) {
                            progressBar.dismiss();
                        }
                        // Recursion stops when getUploadData returns "{}" or a reply fails.
                        new Ws_na018data(_context, _activity, DataExchangeActivity.class);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    _activity.runOnUiThread(() -> {
                        RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT);
                        if (_activity instanceof NA017ListActivity) {
                            ((NA017ListActivity) _activity).initData();
                        }
                    });
                }finally {
                    // This also runs after the success path, so the dismiss can repeat; dismissing
                    // a closed dialog has no effect.
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads up to _UPLOAD_LIMIT_COUNT_PHOTO pending rows ordered by ID and turns each into an
     * object of every column as a quoted string plus CHECKVNDNO, CHECKEMPID and TOKEN. The objects
     * are joined with ", " and stored under "JSONDATA". "{}" is stored when the query fails or no
     * row was serialized.
     */
    private HashMap<String, String> getUploadData() {
        HashMap<String, String> _HM = new HashMap<>();
        try {
            String sql = "SELECT * FROM TXD000NA018 WHERE NTIVNDNO=? AND NTIEMPID=? AND ULMK='N' ORDER BY ID LIMIT "
                    + _AppApplication._UPLOAD_LIMIT_COUNT_PHOTO;
            StringBuilder _SB = new StringBuilder();
            try (Cursor cursor = _sqldb.rawQuery(sql, new String[]{
                    String.valueOf(_AppApplication._LOGIN_VNDNO), String.valueOf(_AppApplication._LOGIN_EMPID)})) {
                if (cursor == null) {
                    _HM.put("JSONDATA", "{}");
                    return _HM;
                }
                int idx = cursor.getColumnIndex("ID");
                String id = "";
                while (cursor.moveToNext()) {
                    boolean success = false;
                    // id is reset for each row, so the catch below never flags the previous row's
                    // ID when reading this one fails.
                    id = "";
                    try {
                        id = CursorUtils.getUtf8StringOrEmpty(cursor, idx);
                        StringBuilder recordProps = new StringBuilder();
                        for (String field : cursor.getColumnNames()) {
                            String value = CursorUtils.getUtf8StringOrEmpty(cursor, cursor.getColumnIndex(field));
                            // Each column becomes "NAME" : "value" followed by ", "; every value
                            // is read as a string, so numbers are sent quoted too.
                            recordProps.append("\"").append(field).append("\" : ").append(JSONObject.quote(value)).append(", ");
                        }
                        recordProps.append("\"CHECKVNDNO\" : ").append(JSONObject.quote(_AppApplication._LOGIN_VNDNO)).append(", ");
                        recordProps.append("\"CHECKEMPID\" : ").append(JSONObject.quote(_AppApplication._LOGIN_EMPID)).append(", ");
                        recordProps.append("\"TOKEN\" : ").append(JSONObject.quote(_AppApplication._LOGIN_TOKEN)).append(", ");
                        success = true;
                        // substring drops the ", " left after TOKEN, so a row ending with "TOKEN"
                        // : "t", closes as "TOKEN" : "t"}, and the object gets its own trailing ",
                        // " for the next one.
                        _SB.append("{").append(recordProps.substring(0, recordProps.length() - 2)).append("}, ");
                    } catch (Exception e) {
                        // Rows that cannot be serialized are flagged and skipped
                        if (!id.isEmpty()) {
                            // Marking 'A' keeps this row out of later batches, so one bad row
                            // cannot hold up the rest; a row whose ID could not be read stays 'N'.
                            updateULMK(id, "A");
                        }
                    } catch (Error err) {
                        // For an Error the row is marked only if it was not yet serialized, and
                        // the Error is then rethrown past the catch (Exception) below, out of
                        // getUploadData and the constructor.
                        if (!success && !id.isEmpty()) {
                            updateULMK(id, "A");
                        }
                        throw err;
                    }
                }
            }
            // If rows were found but every one failed, the result is still "{}", which the
            // constructor takes as the end of the chain.
            if (_SB.length() == 0) {
                _HM.put("JSONDATA", "{}");
            } else {
                // Trims the last ", ", so two rows give "{...}, {...}" and one row gives a single
                // object.
                _HM.put("JSONDATA", _SB.substring(0, _SB.length() - 2));
            }
        } catch (Exception e) {

            _HM.put("JSONDATA", "{}");
        }

        return _HM;
    }

    private void updateULMK(String ID, String ULMK) {
        String sql = "UPDATE TXD000NA018 SET ULMK=? , ULDAT=? WHERE ID=? ";
        Object[] args = new Object[]{ULMK, Utils.getDate(), ID};
        // Errors are ignored, so a row that could not be marked keeps its previous ULMK and, if
        // that is still 'N', is sent again in a later batch.
        try {
            _sqldb.execSQL(sql, args);
        } catch (Exception e) {
        }
    }

    // Returns true when no rows are waiting to be uploaded
    public boolean checkNotUploadDataCount() {
        // res starts true, so a failed query or an empty cursor also reports nothing pending.
        boolean res = true;
        try {
            String sql = "SELECT COUNT(*) AS CNT FROM TXD000NA018 WHERE NTIVNDNO=? AND NTIEMPID=? AND ULMK='N' ";
            try (Cursor c = _sqldb.rawQuery(sql, new String[]{
                    String.valueOf(_AppApplication._LOGIN_VNDNO), String.valueOf(_AppApplication._LOGIN_EMPID)})) {
                if (c.moveToFirst()) {
                    int idx = c.getColumnIndex("CNT");
                    // A count of 3 gives false, and 0 gives true.
                    res = c.getInt(idx) == 0;
                }
            }
        } catch (Exception ex) {
        }
        return res;
    }
}
