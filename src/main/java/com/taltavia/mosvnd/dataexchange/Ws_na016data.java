/*
 * Downloads announcements for the logged-in vendor and stores them in TXD000NA016, then asks
 * NA016ListActivity to reload its list. The constructor sends the vendor, employee and token as a
 * JSON POST and shows a blocking dialog. On a "0" code, all returned rows are written in a single
 * transaction, replacing any stored row with the same ID, with HTML tags stripped from the
 * content. A failed request, an exception or a successful write each trigger initData when the
 * activity is an NA016ListActivity, so the list always shows what is in the table at that moment.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.NA016ListActivity;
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

public class Ws_na016data {

    private Context _context;
    private Activity _activity;
    private ProgressDialog progressBar;
    public AppApplication _AppApplication;

    public Ws_na016data(final Context context, final Activity activity, final Class c) {
        _context = context;
        _activity = activity;


        if(_AppApplication == null)
        {
            _AppApplication = (AppApplication) activity.getApplication();
        }

        String mURL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP +
                _AppApplication._DEF_CONTEXT_PATH + "/api/getNA016Data";

        String _postParam = "{" +
                "\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", " +
                "\"CHECKEMPID\":" + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", " +
                "\"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + " " +
                "}";

        OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        RequestBody body = RequestBody.create(_postParam, MediaType.parse("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .post(body)
                .url(mURL)
                .build();

        // Not cancelable, so only the callbacks close it.
        progressBar = new ProgressDialog(_activity); progressBar.setMessage("公告資訊下載中..."); progressBar.setCancelable(false); progressBar.show();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // When the activity is finishing, nothing is posted: neither the dismiss nor the
                // reload.
                if(!_activity.isFinishing()) {
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }

                        try
                        {
                            if(_activity instanceof NA016ListActivity)
                            {
                                ((NA016ListActivity)_activity).initData();
                            }
                        }catch(Exception e1)
                        {
                            e1.printStackTrace();
                        }

                    });
                }

            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if(response.body() == null) { return; }

                try {

                    String responseBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseBody);

                    String code = jsonObject.optString("code");

                    if(code.equalsIgnoreCase("0")) {

                        SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();

                        // A missing rows field throws here, before the transaction starts, so the
                        // table is left unchanged.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("rows"));

                        // Any execSQL that throws skips setTransactionSuccessful, so
                        // endTransaction rolls back every row of this response.
                        db.beginTransaction();
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject sub_jsonObject = jsonArray.getJSONObject(i);

                                String ID = sub_jsonObject.optString("ID");
                                String PUBDAT = sub_jsonObject.optString("PUBDAT");
                                String EFDAT = sub_jsonObject.optString("EFDAT");
                                String DTRMNDAT = sub_jsonObject.optString("DTRMNDAT");
                                String PUBTITLE = sub_jsonObject.optString("PUBTITLE");
                                String PUBCOMT = sub_jsonObject.optString("PUBCOMT");


                                PUBCOMT = Utils.replaceHtmlTag(PUBCOMT);

                                String deletesql = "DELETE FROM TXD000NA016 WHERE ID = ? ";
                                String insertsql = "INSERT INTO TXD000NA016 " +
                                        "( ID, PUBDAT, EFDAT, DTRMNDAT, PUBTITLE, PUBCOMT, TXDAT, TXEMP ) " +
                                        "VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ) ";

                                // Deleting by ID first makes the insert replace an existing
                                // announcement instead of adding a second one.
                                db.execSQL(deletesql, new Object[]{ID});
                                db.execSQL(insertsql, new Object[]{ID, PUBDAT, EFDAT, DTRMNDAT, PUBTITLE, PUBCOMT, Utils.getSYSDate(), _AppApplication._EMPID});
                            }

                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }

                        // Posted only after the transaction ends, so initData reads the new rows.
                        _activity.runOnUiThread(() -> {

                            try
                            {
                                if(_activity instanceof NA016ListActivity)
                                {
                                    ((NA016ListActivity)_activity).initData();
                                }
                            }catch(Exception e1)
                            {
                                e1.printStackTrace();
                            }


                            if(progressBar != null) { progressBar.dismiss(); }
                        });

                    } else {

                        // A non-zero code only shows the warning; the list is not reloaded, and
                        // the finally block closes the dialog.
                        final String json_msg = jsonObject.optString("msg");


                            _activity.runOnUiThread(() -> {
                                RxToast.warning(json_msg, Toast.LENGTH_LONG);
                            });
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // As on a failed request, the list reloads from the rows already stored.
                    _activity.runOnUiThread(() -> {
                        RxToast.error("資料下載失敗: " + e.getMessage());
                        if(_activity instanceof NA016ListActivity)
                        {
                            ((NA016ListActivity)_activity).initData();
                        }
                    });
                } finally {
                    // Posted to the UI thread on every path that reaches the try, including
                    // success and caught exceptions.
                    _activity.runOnUiThread(() -> {
                        if(progressBar != null) { progressBar.dismiss(); }
                    });
                }
            }

        });
    }
}
