/*
 * Syncs the local user table from the server, starting inside the constructor, so creating the
 * object is the call. The constructor posts the vendor number, employee id and password held by
 * the application object as JSON, shows a dialog that can't be cancelled, and queues the request.
 * When the reply's code is "0", the callback stores the returned token and replaces the rows of
 * TXD000AMU11 in one transaction. It then opens the next screen and finishes the current one. Any
 * other code shows the server's message, while network and parse errors only close the dialog.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.InitActivity;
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

public class Ws_userdata {

    private Context _context;
    private Activity _activity;
    public AppApplication _AppApplication = null;
    private ProgressDialog progressBar;

    /**
     * Creates and shows a dialog on the activity, so it is expected to run on the UI thread.
     */
    public Ws_userdata(final Context context, final Activity activity, Class MyActivity) {
        _context = context;
        _activity = activity;
        // Takes the shared state from the activity's Application, which must be an AppApplication
        // or the cast throws.
        if (_AppApplication == null) {
            _AppApplication = (AppApplication) activity.getApplication();
        }
        // The pieces are joined with no separators added, so the protocol must end in "://" and
        // the path must carry its own slashes.
        final String url = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/getUserData";
        // JSONObject.quote escapes the values so quotes in them cannot break the request body
        String p_jsonbody = "{\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._VNDNO) + ", \"CHECKEMPID\":" + JSONObject.quote(_AppApplication._EMPID) + ", \"PSWD\":" + JSONObject.quote(_AppApplication._PSWD) + " }";
        OkHttpClient okHttpClient = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        RequestBody requestBody = RequestBody.create(p_jsonbody, MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder().post(requestBody).url(url).build();
        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("人員資料同步中...");
        progressBar.setCancelable(false);
        progressBar.show();

        // enqueue calls back on OkHttp's background thread, so every dialog, toast or navigation
        // step below is posted through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure closes the dialog without a message, and the user stays on
                // the current screen.
                if (!_activity.isFinishing()) {
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.body() == null) {
                    return;
                }
                // string() reads the whole body in one pass, and the body can be read only once.
                String responseData = response.body().string();
                try {
                    JSONObject json = new JSONObject(responseData);
                    // A reply with no code gives "", so it takes this error path and shows
                    // whatever msg holds.
                    if (!json.optString("code").equalsIgnoreCase("0")) {
                        String msg = json.optString("msg");
                        _activity.runOnUiThread(() -> {
                            if (!_activity.isFinishing()) {
                                RxToast.warning(msg, Toast.LENGTH_LONG);
                            }
                            if (!_activity.isFinishing() && progressBar != null && progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        });
                        // This return still runs the outer finally, which posts a second dismiss;
                        // the isShowing check there makes it do nothing.
                        return;
                    } else {
                        // The token is saved before the rows are written because the insert loop
                        // copies it into the signed-in user's row.
                        _AppApplication._LOGIN_TOKEN = json.optString("token");
                    }
                    SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
                    // getString throws if "rows" is missing, so the outer catch skips the database
                    // work and navigation, and the finally closes the dialog.
                    JSONArray rows = new JSONArray(json.getString("rows"));
                    // The delete and all inserts commit together. If any row fails to parse,
                    // endTransaction runs without the success mark and rolls back, so the old
                    // users stay.
                    db.beginTransaction();
                    try {
                        // An empty array deletes nothing, so the old local users stay when the
                        // server returns no rows.
                        if (rows.length() > 0) {
                            //==========================================================================
                            db.execSQL("DELETE FROM TXD000AMU11");
                        }
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject obj = rows.getJSONObject(i);
                            // optString yields "" for a missing field, so absent columns are
                            // stored as empty strings rather than failing the row.
                            String VNDNO = obj.optString("VNDNO");
                            String EMPID = obj.optString("EMPID");
                            String NM = obj.optString("NM");
                            String EMAIL = obj.optString("EMAIL");
                            String PSWD = obj.optString("PSWD");
                            String STS = obj.optString("STS");
                            String STUTM = obj.optString("STUTM");
                            String ERATM = obj.optString("ERATM");
                            String WGTSETTM = obj.optString("WGTSETTM");
                            String NOMK = obj.optString("NOMK");
                            String TOKEN = "";
                            // only the signed-in user's row keeps the token
                            if (EMPID.equalsIgnoreCase(_AppApplication._EMPID))
                                TOKEN = _AppApplication._LOGIN_TOKEN;

                            // Values are bound as parameters. TXDAT records when the sync ran and
                            // TXEMP records which user ran it.
                            db.execSQL("INSERT INTO TXD000AMU11 ( VNDNO, EMPID, NM, EMAIL, PSWD, TXDAT, TXEMP, STS, STUTM, ERATM, WGTSETTM, NOMK, TOKEN ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ",
                                    new Object[]{
                                            VNDNO,
                                            EMPID,
                                            NM,
                                            EMAIL,
                                            PSWD,
                                            Utils.getSYSDate(),
                                            _AppApplication._EMPID,
                                            STS,
                                            STUTM,
                                            ERATM,
                                            WGTSETTM,
                                            NOMK,
                                            TOKEN
                                    });
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // Navigation is posted only after the commit, so the next screen reads the new
                    // table.
                    _activity.runOnUiThread(() -> {
                        if (!_activity.isFinishing()) {
                            if (progressBar != null && progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        }
                        if (!_activity.isFinishing()) {
                            Intent intent = new Intent();
                            // Example: with _PRE_ACTIVITY_NAME "" and _LOGIN_EMPID "A01", the
                            // target is MainActivity. With both empty, the target is InitActivity.
                            // With "DataExchangeActivity" in any case, the sync returns to that
                            // screen.
                            if (_AppApplication._PRE_ACTIVITY_NAME.equalsIgnoreCase(""))
                                if (!_AppApplication._LOGIN_EMPID.equalsIgnoreCase(""))
                                    intent.setClass(_activity, MainActivity.class);
                                else
                                    intent.setClass(_activity, InitActivity.class);

                            if (_AppApplication._PRE_ACTIVITY_NAME.equalsIgnoreCase("DataExchangeActivity"))
                                intent.setClass(_activity, DataExchangeActivity.class);
                            // If the target is already in the back stack, the activities above it
                            // are closed rather than a second copy being stacked.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            _activity.startActivity(intent);
                            _activity.finish();
                        }
                    });
                } catch (Exception e) {
                    // Errors are only printed. The finally still posts a dismiss, so the dialog
                    // never stays open after a parse or database error.
                    e.printStackTrace();
                } finally {
                    _activity.runOnUiThread(() -> {
                        if (!_activity.isFinishing() && progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    });
                }
            }
        });
    }
}
