/*
 * Downloads records from the getNA011Data endpoint into the local TXD000NA011 table, then starts
 * Ws_na012data with the same YM and keyword. All of the work starts in the constructor: it builds
 * a JSON POST from the login fields held in AppApplication, shows a modal progress dialog, and
 * queues the call on OkHttp. The callbacks run off the UI thread, so dialog and toast work is
 * posted with runOnUiThread. The next step is created only after the whole batch has been
 * committed; a failed connection, a code other than "0", or a read, parse or SQL error ends the
 * chain.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.MainActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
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

/**
 * Keeps the activity, dialog and filter values in fields because the OkHttp callbacks read them
 * later, on another thread, after the constructor has returned.
 */
public class Ws_na011data {



    private Context _context;
    private Activity _activity;

    private ProgressDialog progressBar;

    private String _ym;
    private String _keyword;
    /**
     * Null when the constructor starts, so the check below always fills it from the passed
     * activity. It supplies the server address parts, the login fields, the database helper and
     * _EMPID.
     */
    public AppApplication _AppApplication;

    /**
     * Returns as soon as the call is queued. The downloaded rows and the next step arrive later
     * through the callbacks.
     */
    public Ws_na011data(Context i_context , Activity i_act,Class NextActivity , String ym, String Keyword) {

        _context = i_context;
        _activity = i_act;
        _ym = ym;
        _keyword = Keyword;

        if ( _AppApplication == null )
            _AppApplication = (AppApplication)i_act.getApplication();


        // Joins three AppApplication values with no separator added, so each value must carry its
        // own scheme and slashes for the URL to be valid.
        String url = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/getNA011Data";

        // Login identity, token and the YM/KEYWORD filter go out as JSON strings, escaped by
        // JSONObject.quote, which writes a null field as an empty string.
        String json = "{"
                + "\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", " //
                + "\"CHECKEMPID\":" + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", " //
                + "\"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", " //
                + "\"YM\":" + JSONObject.quote(_ym) + ", " //
                + "\"KEYWORD\":" + JSONObject.quote(_keyword) + " " //
                + "}";


        // The client comes from NetWorkOkhttp and is chosen by the protocol string.
        OkHttpClient mClient = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder().post(body).url(url).build();

        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("修復單資料同步中...");
        // Back cannot close the dialog, so it stays up until one of the callbacks dismisses it.
        progressBar.setCancelable(false);

        progressBar.show();

        // enqueue runs the call on OkHttp's own threads and calls exactly one of the two methods
        // below.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Posts nothing once the activity is finishing, so no dialog or toast work is sent
                // to a closing screen.
                if (!_activity.isFinishing()) {
                    _activity.runOnUiThread(() -> {

                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        RxToast.error("連線失敗: " + e.getMessage(), Toast.LENGTH_SHORT);

                    });
                }

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // 檢查 response body 是否為空
                if (response.body() == null) {


                    // 不要做任何事情，直接返回
                    return;
                }

                try
                {
                    final String responseData = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseData);

                    // 檢查 code 是否為 "0"
                    if (!jsonObject.optString("code").equalsIgnoreCase("0")) {
                        String msg = jsonObject.optString("msg");
                        _activity.runOnUiThread(() -> {
                            RxToast.warning(msg, Toast.LENGTH_LONG);
                        });

                        return;
                    }

                    SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
                    // getString turns a JSON array value into its text, so "rows" may be sent
                    // either as an array or as a string that holds array text. A missing key
                    // throws and goes to the catch.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("rows"));

                    // If any row throws, endTransaction runs without setTransactionSuccessful. All
                    // deletes and inserts of this batch are rolled back and the table is left as
                    // it was.
                    db.beginTransaction();
                    try {

                        for (int count = 0 ; count < jsonArray.length() ; count++){

                            JSONObject data = jsonArray.getJSONObject(count);
                            // Each row replaces any stored row with the same ID. With rows whose
                            // IDs are A, B, A, the table ends with B and the second A.
                            String id = data.optString("ID");

                            String deleteSql = "DELETE FROM TXD000NA011 WHERE ID = ? ";
                            db.execSQL(deleteSql, new Object[]{ id });

                            String insertSql = "INSERT INTO TXD000NA011 ( ID, CO, PMFCT, RVSNO, EQNO, VHNO, IT, CONM, PMFCTNM, EQNM, RVSNM, MNTCO, MNTDP, MNTDPNM, MNT, MNTEMPNM, CNTRCO, CNTRNO, CNTRNONM, CREDAT, PRODAT, ENDDAT, CNTRVND, CNTRVNDNM, COEFMK, STSMK, TXEMP, TXDAT ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";

                            // TXEMP and TXDAT are filled from the local _EMPID and
                            // Utils.getSYSDate, not from the server. Every other column takes the
                            // server field of the same name.
                            db.execSQL(insertSql, new Object[]{
                                      id, data.optString("CO"), data.optString("PMFCT"), data.optString("RVSNO")
                                    , data.optString("EQNO"), data.optString("VHNO"), data.optString("IT")
                                    , data.optString("CONM"), data.optString("PMFCTNM"), data.optString("EQNM")
                                    , data.optString("RVSNM"), data.optString("MNTCO"), data.optString("MNTDP")
                                    , data.optString("MNTDPNM"), data.optString("MNT"), data.optString("MNTEMPNM")
                                    , data.optString("CNTRCO"), data.optString("CNTRNO"), data.optString("CNTRNONM")
                                    , data.optString("CREDAT"), data.optString("PRODAT"), data.optString("ENDDAT")
                                    , data.optString("CNTRVND"), data.optString("CNTRVNDNM"), data.optString("COEFMK")
                                    , data.optString("STSMK"), String.valueOf(_AppApplication._EMPID), String.valueOf(Utils.getSYSDate()) });

                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    // This runnable is posted before the one in finally, so the next step's dialog
                    // is shown first and this step's dialog is closed afterwards.
                    _activity.runOnUiThread(() -> {

                        if (progressBar != null) {
                            progressBar.dismiss();
                        }

                        new Ws_na012data(_context, _activity, MainActivity.class, _ym, _keyword);

                    });


                }
                catch (Exception e)
                {
                    // Read, parse and SQL errors are shown, and the chain does not continue.
                    e.printStackTrace();
                    _activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + e.getMessage()));
                }
                finally {
                    // This runs on every path, including success and a failed read. It refers
                    // to this instance's dialog, not the next step's, so a second dismiss here is
                    // guarded by isShowing.
                    _activity.runOnUiThread(() -> {

                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }

                    });
                }

            }
        });


    }
}
