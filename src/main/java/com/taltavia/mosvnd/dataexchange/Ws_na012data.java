/*
 * Second step of the download chain. It posts the same login, YM and keyword fields to
 * getNA012Data, replaces TXD000NA012 rows by ID inside one transaction, and then starts
 * Ws_na013data. Like the first step, it runs entirely from its constructor and callbacks, with UI
 * work posted to the activity's thread. A connection error, a code other than "0", or any read,
 * parse or SQL error shows a message and stops the chain.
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
 * Keeps the activity, dialog and filter values in fields for the callbacks that run after the
 * constructor returns.
 */
public class Ws_na012data {



    private Context _context;
    private Activity _activity;

    private ProgressDialog progressBar;

    private String _ym;
    private String _keyword;
    public AppApplication _AppApplication;

    /**
     * The ym and Keyword passed here are sent on unchanged and are passed on to Ws_na013data on
     * success.
     */
    public Ws_na012data(Context i_context , Activity i_act,Class NextActivity , String ym, String Keyword) {

        _context = i_context;
        _activity = i_act;
        _ym = ym;
        _keyword = Keyword;

        if ( _AppApplication == null )
            _AppApplication = (AppApplication)i_act.getApplication();


        String url = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/getNA012Data";

        // The YM value here is taken from the parameter rather than the field. Both hold the same
        // string, since the field was just set from it.
        String json = "{"
                + "\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", " //
                + "\"CHECKEMPID\":" + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", " //
                + "\"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", " //
                + "\"YM\":" + JSONObject.quote(ym) + ", " //
                + "\"KEYWORD\":" + JSONObject.quote(_keyword) + " " //
                + "}";


        OkHttpClient mClient = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder().post(body).url(url).build();

        // The dialog is not cancelable, and each callback path except the null-body return closes
        // it.
        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("合約項目資料同步中...");
        progressBar.setCancelable(false);

        progressBar.show();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {


                // On connection failure the dialog is closed with a message, and the chain
                // ends here.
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

                try {
                    // string() reads and closes the body and can be called only once, so the text
                    // is kept in responseData for parsing.
                    final String responseData = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseData);

                    // 檢查 code 是否為 "0"
                    if (!jsonObject.optString("code").equalsIgnoreCase("0")) {
                        String msg = jsonObject.optString("msg");
                        _activity.runOnUiThread(() -> {

                            RxToast.warning(msg, Toast.LENGTH_LONG);

                            if (progressBar != null) {
                                progressBar.dismiss();
                            }

                        });
                        return;
                    }

                    SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
                    // A missing "rows" key throws JSONException here, before the transaction
                    // begins, so the table is not touched.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("rows"));

                    // All deletes and inserts commit together or not at all. A bad row rolls back
                    // the rows before it in this batch.
                    db.beginTransaction();
                    try {

                        for (int count = 0; count < jsonArray.length(); count++) {

                            JSONObject data = jsonArray.getJSONObject(count);
                            String id = data.optString("ID");

                            String deleteSql = "DELETE FROM TXD000NA012 WHERE ID = ? ";
                            // Removing by ID before inserting lets a row with a known ID replace
                            // the stored one instead of adding a second copy.
                            db.execSQL(deleteSql, new Object[]{ id });

                            String insertSql = "INSERT INTO TXD000NA012 ( ID, CO, EGNO, MTNO, MTNM, EGM, UN, TXEMP, TXDAT ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";

                            // Only the columns CO through UN come from the server. TXEMP and TXDAT
                            // record the local user and the current system date.
                            db.execSQL(insertSql, new Object[]{
                                    id, data.optString("CO"), data.optString("EGNO"), data.optString("MTNO")
                                    , data.optString("MTNM"), data.optString("EGM"), data.optString("UN")
                                    , String.valueOf(_AppApplication._EMPID), String.valueOf(Utils.getSYSDate()) });

                        }

                        db.setTransactionSuccessful();
                    } finally {

                        db.endTransaction();
                    }

                    // 成功執行
                    _activity.runOnUiThread(() -> {

                        if (progressBar != null) {
                            progressBar.dismiss();
                        }

                        // The next step is created on the UI thread because its constructor builds
                        // and shows a ProgressDialog.
                        new Ws_na013data(_context, _activity, MainActivity.class, _ym, _keyword);

                    });


                }
                catch (Exception e)
                {

                    // Errors are shown and the chain stops.
                    e.printStackTrace();
                    _activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + e.getMessage()));

                }
                finally {

                    // Always posted, also when the read fails. It dismisses this step's dialog only.
                    _activity.runOnUiThread(() -> {

                        if (progressBar != null ) {
                            progressBar.dismiss();
                        }

                    });
                }

            }
        });


    }
}
