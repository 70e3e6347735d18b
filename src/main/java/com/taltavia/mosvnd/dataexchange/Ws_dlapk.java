/*
 * Downloads an APK from a given address into the app's external files folder and starts its
 * installation. The constructor upgrades an http address to https, shows a progress dialog and
 * enqueues a GET. The callback checks the HTTP status, streams the body to a file and checks that
 * the file isn't empty. It then posts installAPK to the UI thread. installAPK picks how to start
 * the installer from the device name stored at login. Every failure becomes a toast, and the
 * dialog is closed once a response has been handled.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.tamsiree.rxkit.RxAppTool;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.view.RxToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Ws_dlapk {

    private Context _context;
    private Activity _activity;
    private String _url;
    private ProgressDialog progressBar;

    public AppApplication _AppApplication;

    /**
     * The url must be an absolute http or https address, because Request.Builder.url rejects
     * anything else.
     */
    public Ws_dlapk(Context i_context, Activity i_activity, final Class NextActivity, String url) {
        this._context = i_context;
        this._activity = i_activity;
        this._url = url;

        // URL 正規化
        if (_url != null && _url.toLowerCase().startsWith("http://")) {
            _url = _url.replaceFirst("(?i)http://", "https://");
        }

        if (_AppApplication == null)
            _AppApplication = (AppApplication) i_activity.getApplication();

        // The client is still picked by the configured server protocol, even though the download
        // address is now https.
        OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);

        // A plain GET, with no body or login values attached.
        Request request = new Request.Builder()
                .url(_url)
                .build();

        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("APP下載中，請稍候...");
        progressBar.setCancelable(false);

        // The dialog is skipped when the activity is already finishing.
        if (!_activity.isFinishing()) {
            progressBar.show();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                _activity.runOnUiThread(() -> {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    RxToast.error("下載連線失敗: " + e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // 1. 檢查 HTTP 狀態碼 (例如 404 或 500)
                if (!response.isSuccessful()) {
                    // On a non-2xx status the body is never read, so the response is closed here
                    // to release its connection.
                    _activity.runOnUiThread(() -> {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        RxToast.error("伺服器錯誤: " + response.code());
                    });
                    response.close();
                    return;
                }

                // 2. 使用 try-with-resources 確保 body 也會被正確關閉
                try (ResponseBody body = response.body()) {
                    // A null body saves nothing and shows no message; the finally block still
                    // closes the dialog.
                    if (body != null) {
                        InputStream is = body.byteStream();

                        // 3. 準備存檔路徑
                        File dirFile = new File(_context.getExternalFilesDir(null), "APK");
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        // 取得檔名，若無檔名則給預設名
                        String fileName = _url.substring(_url.lastIndexOf("/") + 1);
                        if (fileName.isEmpty() || !fileName.toLowerCase().endsWith(".apk")) {
                            fileName = "MOSVND_update.apk";
                        }
                        File outputFile = new File(dirFile, fileName);
                        String filePath = outputFile.getAbsolutePath();

                        // 4. 執行存檔
                        RxFileTool.saveFile(is, filePath);

                        // 5. 驗證檔案大小 (防止空檔案)
                        if (outputFile.exists() && outputFile.length() > 0) {
                            // The install runs on the UI thread because it starts an activity and
                            // may show toasts.
                            _activity.runOnUiThread(() -> {
                                try {
                                    installAPK(filePath);
                                } catch (Exception e) {
                                    RxToast.error("啟動安裝失敗: " + e.getMessage());
                                }
                            });
                        } else {
                            // A missing or zero-length file is treated as a failed save.
                            _activity.runOnUiThread(() -> RxToast.error("檔案儲存失敗，請檢查權限或空間"));
                        }
                    }
                } catch (Exception e) {
                    // Errors while streaming or saving show their message. The body is already
                    // closed by the try-with-resources.
                    e.printStackTrace();
                    _activity.runOnUiThread(() -> RxToast.error("處理失敗: " + e.getMessage()));
                } finally {
                    // This post comes after any install post from the same thread, so the
                    // installer is launched before the dialog closes.
                    _activity.runOnUiThread(() -> {
                        if (!_activity.isFinishing() && progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread and catches its own exceptions, so a failure here becomes a toast
     * rather than reaching the caller.
     */
    private void installAPK(String apkPath) {
        try {
            // 處理 StrictMode，允許檔案 URI 暴露
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                RxToast.error("找不到安裝檔: " + apkPath);
                return;
            }

            // The device name is compared without case. NEW_TASK is added because startActivity is
            // called on _context, which need not be an activity.
            if (_AppApplication._LOGINDEVICE.equalsIgnoreCase("PD470")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                _context.startActivity(intent);
            } else {
                // 使用 RxAppTool.installApp
                RxAppTool.installApp(_context, apkPath);
            }

        } catch (Exception e) {
            // Errors from building the intent or starting the installer are shown as a toast.
            RxToast.error("安裝異常: " + e.getMessage());
        }
    }

}
