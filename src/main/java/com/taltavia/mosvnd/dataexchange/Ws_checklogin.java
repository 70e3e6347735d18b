/*
 * Checks a vendor number, employee id and password against the server's login endpoint. On success
 * it keeps the returned token on AppApplication and writes it into the local TXD000AMU11 rows the
 * server lists. The constructor builds and enqueues the POST. The callback then parses the reply
 * and updates the database on OkHttp's worker thread, inside one transaction. Toasts and dialog
 * changes go through runOnUiThread. isActivityFinished and safeDismiss keep the dialog from being
 * touched after its activity has gone.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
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

public class Ws_checklogin {

    private Context _context;
    private Activity _activity;
    private String _vndno;
    private String _empid;
    private String _pswd;
    private ProgressDialog progressBar;

    public AppApplication _AppApplication;

    /**
     * Creating the object sends the request at once. Nothing is returned: callers see the outcome
     * only through the token on AppApplication, the updated table and toasts.
     */
    public Ws_checklogin(Context i_context, Activity i_activity, String i_vndno, String i_empid, String i_pswd) {
        this._context = i_context;
        this._activity = i_activity;
        this._vndno = i_vndno;
        this._empid = i_empid;
        this._pswd = i_pswd;

        if (_AppApplication == null)
            _AppApplication = (AppApplication) i_activity.getApplication();

        // 建立請求連線
        final String mURL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/checkLogin";

        // 建立 JSON
        String mJSONData = "{\"CHECKVNDNO\":" + JSONObject.quote(_vndno) + ", \"CHECKEMPID\":" + JSONObject.quote(_empid) + ", \"PSWD\":" + JSONObject.quote(_pswd) + " }";

        // The password goes in the JSON body, escaped by JSONObject.quote like the other two
        // values.
        OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);

        RequestBody requestBody = RequestBody.create(mJSONData, MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .post(requestBody)
                .url(mURL)
                .build();

        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("登入資料檢查中...");
        progressBar.setCancelable(false);

        // The dialog is shown only if the activity exists, isn't finishing and, on API 17 and up,
        // isn't destroyed.
        if (!isActivityFinished()) {
            try {
                progressBar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any connection failure shows the same network hint, whatever its cause. The
                // toast is posted before the dismiss, so they run in that order.
                _activity.runOnUiThread(() -> RxToast.warning("請確認已開啟Wi-Fi或行動數據!!", Toast.LENGTH_LONG));
                safeDismiss();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // With no body the dialog is closed and the user gets no message.
                if (response.body() == null) {
                    safeDismiss();
                    return;
                }

                String json_contents = response.body().string();

                try {
                    JSONObject jdata = new JSONObject(json_contents);

                    if (jdata.optString("code").equalsIgnoreCase("0")) { // 成功

                        // The token is stored before the rows are parsed, so it stays set even if
                        // the table update then throws. A reply without "token" stores an empty
                        // string.
                        _AppApplication._LOGIN_TOKEN = jdata.optString("token");

                        // 更新資料表
                        SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
                        // getString also turns an array value into its JSON text, so "rows" may
                        // arrive either as an array or as a string holding one. If "rows" is
                        // missing, getString throws, which leads to the failure toast below.
                        JSONArray jdata_table = new JSONArray(jdata.getString("rows"));
                        // All token updates commit together. If any row throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls every
                        // update back.
                        db.beginTransaction();
                        try {
                            for (int i = 0; i < jdata_table.length(); i++) {
                                JSONObject jtableobj = jdata_table.getJSONObject(i);
                                String rowVndno = jtableobj.optString("VNDNO");
                                String rowEmpid = jtableobj.optString("EMPID");
                                // Each listed vendor/employee pair gets the new token. A pair with
                                // no local row changes nothing, and the values are bound as
                                // arguments, not pasted into the SQL.
                                db.execSQL("UPDATE TXD000AMU11 SET TOKEN=? WHERE VNDNO=? AND EMPID=? ",
                                        new Object[]{_AppApplication._LOGIN_TOKEN, rowVndno, rowEmpid});
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        // Any code other than "0" shows the server's own message, which is empty
                        // when "msg" is missing.
                        String msg = jdata.optString("msg");
                        // The login screen has finished by now; the toast needs no screen.
                        _activity.runOnUiThread(() -> {
                            try {
                                RxToast.warning(msg, Toast.LENGTH_LONG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Bad JSON, a missing "rows" or an SQL error all end here with the same retry
                    // message.
                    e.printStackTrace();
                    _activity.runOnUiThread(() -> RxToast.warning("登入資料檢查失敗，請重新登入!!", Toast.LENGTH_LONG));
                } finally {
                    // The dialog is closed on every path once the body has been read.
                    safeDismiss();
                }
            }
        });
    }

    /**
     * Returns true for a missing activity, a finishing one or, on API 17 and up, a destroyed one.
     * Older versions can only check finishing.
     */
    private boolean isActivityFinished() {
        if (_activity == null) return true;
        if (_activity.isFinishing()) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return _activity.isDestroyed();
        }
        return false;
    }

    /**
     * Safe to call from any thread. The state is checked again on the UI thread, because the
     * activity can finish between the post and the run.
     */
    private void safeDismiss() {
        if (_activity == null) return;
        _activity.runOnUiThread(() -> {
            try {
                if (!isActivityFinished()) {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
