/*
 * Downloads notices for the logged-in vendor and employee, stores the ones not yet held in
 * TXD000NA017, then starts Ws_na018data to upload read marks. The constructor does all the work:
 * it builds a JSON POST from the login fields on AppApplication, shows a progress dialog and
 * enqueues the call, so it returns before any reply arrives. The callback writes to the database
 * on OkHttp's thread and posts every dialog, toast and list change back through runOnUiThread.
 * After a failure or an error reply the list is refreshed here; after a successful download the
 * refresh is left to the upload step.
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
import com.taltavia.mosvnd.wkmgt.NA017ListActivity;
import com.tamsiree.rxkit.view.RxToast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ws_na017data {
    private Context _context;
    private Activity _activity;
    public AppApplication _AppApplication;
    private ProgressDialog progressBar;
    public Ws_na017data(final Context context, final Activity activity, final Class NextActivity) {
        _context = context;
        _activity = activity;

        if (_AppApplication == null) {
            // The application object supplies the server address parts, the login fields and the
            // database helper used below.
            _AppApplication = (AppApplication) _activity.getApplication();
        }
        String DEF_SERVER_PROTOCOL = _AppApplication._DEF_SERVER_PROTOCOL;
        // The parts are joined with nothing added between them, so any "://" or "/" must already
        // be part of those values.
        String URL = DEF_SERVER_PROTOCOL
                + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/getNA017Data";

        // JSONObject.quote escapes each login value and wraps it in double quotes, so a quote or
        // backslash in the token cannot break this hand-built body.
        String JsonStr = "{\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", \"CHECKEMPID\":"
                + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", \"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + " }";

        OkHttpClient _OkHttpClient = NetWorkOkhttp.getSafeOkHttpClient(DEF_SERVER_PROTOCOL);

        RequestBody _RequestBody = RequestBody.create(JsonStr, MediaType.parse("application/json; charset=utf-8"));
        Request _Request = new Request.Builder().post(_RequestBody).url(URL).build();

        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("通知資料下載中...");
        // The user cannot close the dialog; only the callbacks below dismiss it.
        progressBar.setCancelable(false);
        progressBar.show();

        // enqueue returns at once and both callbacks run on an OkHttp worker thread, which is why
        // each UI change is wrapped in runOnUiThread.
        _OkHttpClient.newCall(_Request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!_activity.isFinishing()) {
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        try {
                            // Only the notice list screen is refreshed; any other caller just
                            // loses the dialog.
                            if (_activity instanceof NA017ListActivity) {
                                ((NA017ListActivity) _activity).initData();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.body()==null){
                    return;
                }
                try {
                    String ResultStr = response.body().string();
                    JSONObject responseObject = new JSONObject(ResultStr);
                    String respCode = responseObject.optString("code");
                    // optString gives "" when "code" is absent, so such a reply counts as an
                    // error: "0" passes, while "1" or "" shows the server's "msg" as a warning.
                    if (!respCode.equalsIgnoreCase("0")) {
                        String errMsg = responseObject.optString("msg");
                        _activity.runOnUiThread(() -> {
                            RxToast.warning(errMsg, Toast.LENGTH_LONG);
                            if (progressBar != null) {
                                progressBar.dismiss();
                            }
                        });
                        return;
                    }
                    SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
                    // getString followed by new JSONArray accepts "rows" either as an array or as
                    // a string holding one; a missing key throws into the catch below.
                    JSONArray rows = new JSONArray(responseObject.getString("rows"));
                    // If any row throws, setTransactionSuccessful is skipped and endTransaction
                    // rolls back every insert from this reply, so a batch is stored whole or not
                    // at all.
                    db.beginTransaction();
                    try {
                        // An empty "rows" array commits nothing and still goes on to the upload
                        // step.
                        for (int t = 0; t < rows.length(); t++) {
                            JSONObject jObject = rows.getJSONObject(t);
                            String id = jObject.optString("ID");
                            String ntidat = jObject.optString("NTIDAT");
                            String ntivndno = jObject.optString("NTIVNDNO");
                            String ntiempid = jObject.optString("NTIEMPID");
                            String ntititle = jObject.optString("NTITITLE");
                            String nticomt = jObject.optString("NTICOMT");
                            // The lookup runs inside the same transaction, so if one reply holds
                            // two entries with ID "7", the first is inserted and the second is
                            // skipped.
                            try (Cursor cursor = db.rawQuery("SELECT ID FROM TXD000NA017 WHERE ID = ? ",
                                    new String[]{id})) {
                                // Only insert notices that are not stored locally yet
                                if(cursor.getCount() == 0) {
                                    // TXDAT and TXEMP come from the device date and the
                                    // application's _EMPID, not from the server row.
                                    String txdat = Utils.getSYSDate();
                                    String txemp = _AppApplication._EMPID;
                                    db.execSQL("INSERT INTO TXD000NA017 ( ID, NTIDAT, NTIVNDNO, NTIEMPID, NTITITLE, NTICOMT, TXDAT, TXEMP ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?) ",
                                            new Object[]{id, ntidat, ntivndno, ntiempid, ntititle, nticomt, txdat, txemp});
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // The upload starts only after the commit, so the new notices are already
                    // stored; its constructor reads the database on this thread and refreshes the
                    // list itself when nothing is pending.
                    _activity.runOnUiThread(() -> {
                        try {
                            new Ws_na018data(_context, _activity, NA017ListActivity.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (progressBar != null) {
                            progressBar.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // As on a failed request, the list is refreshed from the notices already stored.
                    _activity.runOnUiThread(() -> {
                        RxToast.error("資料下載失敗: " + e.getMessage(), Toast.LENGTH_SHORT);
                        if (_activity instanceof NA017ListActivity) {
                            ((NA017ListActivity) _activity).initData();
                        }
                    });
                } finally {
                    // Runs on every path, including a failed read and the error-code return.
                    // Calling dismiss on an already dismissed dialog has no effect.
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.dismiss();
                        }
                    });
                }
            }
        });
    }
}
