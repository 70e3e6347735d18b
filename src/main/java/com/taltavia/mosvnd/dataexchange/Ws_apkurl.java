/*
 * Asks the server for the download address of the app package, then hands that address to
 * Ws_dlapk, which downloads and installs it. All the work starts in the constructor. It builds a
 * JSON body from the vendor number, employee id, token and app version held on AppApplication,
 * shows a progress dialog the user can't cancel, and enqueues an asynchronous POST. OkHttp calls
 * back on a worker thread, so each dialog, toast and follow-up step is posted through
 * runOnUiThread. The dialog and the activity are the state shared between the constructor and the
 * callbacks.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.taltavia.mosvnd.MainActivity;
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

import org.json.JSONObject;

public class Ws_apkurl {

    private Context _context;
    private Activity _activity;
    private ProgressDialog progressBar;

    public AppApplication _AppApplication;

    /**
     * Creating the object sends the request, and the constructor returns before any reply arrives.
     * It must run on the UI thread, because it creates and shows the dialog directly.
     */
    public Ws_apkurl(Context i_context, Activity i_activity, final Class NextActivity) {
        this._context = i_context;
        this._activity = i_activity;

        // The application object supplies the address parts and the login values used below.
        if (_AppApplication == null)
            _AppApplication = (AppApplication) i_activity.getApplication();

        // 建立請求連線
        final String mURL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/dlAPK";

        // 建立 JSON
        String mJSONData = "{\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", \"CHECKEMPID\":" + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", \"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", \"APPVER\":" + JSONObject.quote(_AppApplication._APPVER) + " }";

        OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);

        // JSONObject.quote escapes each value and adds the quotes, so a value that contains quotes
        // or backslashes still gives valid JSON.
        RequestBody requestBody = RequestBody.create(mJSONData, MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .post(requestBody)
                .url(mURL)
                .build();


        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("APP下載中，請稍候...");
        progressBar.setCancelable(false);

        // Showing a dialog for a finishing activity can throw, so the call is guarded and any
        // exception is only printed.
        try {
            if (!_activity.isFinishing()) {
                progressBar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // enqueue runs the call on OkHttp's thread pool, and exactly one of the two callbacks
        // below runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers connection and I/O errors. The reason reaches the user through
                // the exception message.
                _activity.runOnUiThread(() -> {
                    try {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        RxToast.error("下載連線失敗: " + e.getMessage());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // A reply without a body only closes the dialog, and the user gets no message.
                if (response.body() == null) {
                    _activity.runOnUiThread(() -> {
                        try {
                            if (progressBar != null && progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                    return;
                }

                // string() reads the whole body and closes it, so the body can be read only this
                // once.
                String json_contents = response.body().string();

                try {
                    JSONObject jdata = new JSONObject(json_contents);

                    // The code is compared as text, and optString returns an empty string when the
                    // key is missing. {"code":0,"url":"..."} and {"code":"0",...} both start the
                    // download, while {"code":"1"} or a reply with no code only closes the dialog,
                    // with no message.
                    if (jdata.optString("code").equalsIgnoreCase("0")) {
                        // 取得 url 路徑
                        String apkUrl = jdata.getString("url");

                        // 直接下載 APK
                        _activity.runOnUiThread(() -> {
                            // Ws_dlapk creates and shows its own dialog, so it is started only
                            // while the activity is still alive.
                            try {
                                if (!_activity.isFinishing()) {
                                    new Ws_dlapk(_context, _activity, MainActivity.class, apkUrl);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        });
                    }

                } catch (Exception e) {
                    // A body that isn't JSON, or a missing url, is only printed, and the finally
                    // block still closes the dialog.
                    e.printStackTrace();
                } finally {
                    // Both posts come from this one worker thread, so they run in order on the UI
                    // thread. On success the download dialog appears before this dialog is
                    // dismissed.
                    _activity.runOnUiThread(() -> {
                        try {
                            if (progressBar != null && progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                }
            }
        });

    }
}
