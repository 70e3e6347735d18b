/*
 * Third step of the download chain. It posts the login, YM and keyword fields to getNA013Data,
 * writes the returned rows into TXD000NA013, and then starts Ws_na014data. Unlike the two earlier
 * steps, it uses no transaction: each delete and insert is applied on its own, and a failing
 * statement or row is passed over. Ws_na014data starts whenever the response code is "0", even if
 * the row loop stopped early. A connection failure, a code other than "0", or a read or parse
 * error outside the loop shows a message and ends the chain.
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
 * Holds the activity, dialog and filter values that the callbacks need after the constructor
 * returns.
 */
public class Ws_na013data {



    private Context _context;
    private Activity _activity;

    private ProgressDialog progressBar;

    private String _ym;
    private String _keyword;
    public AppApplication _AppApplication;

    private String[] domainList = null;
    private String platform = "ANDROID";

    /**
     * Queues the request and returns. Table writes and the start of the next step happen in the
     * callbacks.
     */
    public Ws_na013data(Context i_context , Activity i_act,Class NextActivity , String ym, String Keyword) {

        _context = i_context;
        _activity = i_act;
        _ym = ym;
        _keyword = Keyword;

        if ( _AppApplication == null )
            _AppApplication = (AppApplication)i_act.getApplication();


        String url = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/getNA013Data";

        String json = "{"
                + "\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", " //
                + "\"CHECKEMPID\":" + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", " //
                + "\"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", " //
                + "\"YM\":" + JSONObject.quote(ym) + ", " //
                + "\"KEYWORD\":" + JSONObject.quote(_keyword) + " " //
                + "}";


        OkHttpClient mClient = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        // MediaType.get throws on a malformed type string, where parse in the other steps would
        // return null. The literal here is well formed, so both behave the same.
        final MediaType JSON = MediaType.get("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder().post(body).url(url).build();

        progressBar = new ProgressDialog(_activity);
        progressBar.setMessage("修正係數資料同步中...");
        progressBar.setCancelable(false);

        progressBar.show();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                // On failure the dialog is closed with a message, and Ws_na014data is never
                // started.
                if (!_activity.isFinishing()) {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    _activity.runOnUiThread(() -> RxToast.error("連線失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
                }

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // Declared before the try block so the else branch's Runnable can read the message
                // as a final local.
                final String json_msg;
                final String json_code;


                try {

                    // There is no null check on the body here. A null body throws, and the catch
                    // below shows the error.
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    json_code = jsonObject.optString("code");
                    json_msg = jsonObject.optString("msg");


                    // Only a code equal to "0", ignoring case, writes rows and continues. A
                    // missing code reads as an empty string and takes the else branch.
                    if (json_code.equalsIgnoreCase("0"))
                    {

                        SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();

                        // As in the other steps, getString accepts "rows" either as an array or as
                        // a string holding array text. A missing key throws to the outer catch.
                        String rows = jsonObject.getString("rows");

                        JSONArray jsonArray = new JSONArray(rows);

                        try {

                            // getJSONObject is called again for each field. A row that is not an
                            // object throws and leaves this loop through the catch below, skipping
                            // the rows after it.
                            for (int i = 0; i < jsonArray.length(); i++)
                            {

                                String id = jsonArray.getJSONObject(i).optString("ID");

                                String co = jsonArray.getJSONObject(i).optString("CNTRCO");
                                String no = jsonArray.getJSONObject(i).optString("CNTRNO");
                                String rvcoefid = jsonArray.getJSONObject(i).optString("RVCOEFID");
                                String rvcomt = jsonArray.getJSONObject(i).optString("RVCOMT");
                                String rvcoef = jsonArray.getJSONObject(i).optString("RVCOEF");
                                String txemp = _AppApplication._EMPID;
                                String txdat = Utils.getSYSDate();

                                String _delsql = "DELETE FROM TXD000NA013 WHERE ID = ? ";

                                String sql = "INSERT INTO TXD000NA013 ( ID, CNTRCO, CNTRNO, RVCOEFID, RVCOMT, RVCOEF, TXEMP, TXDAT ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ) ";

                                // Without a transaction, this delete is committed at once. If the
                                // insert then throws, that ID is left with no stored row.
                                try
                                {
                                    db.execSQL(_delsql, new Object[]{ id });
                                }
                                catch (Exception e)
                                {

                                }

                                // A failed insert is passed over, and the loop goes on with the
                                // next row.
                                try
                                {
                                    db.execSQL(sql, new Object[]{ id, co, no, rvcoefid, rvcomt, rvcoef, String.valueOf(txemp), String.valueOf(txdat) });
                                }
                                catch (Exception e)
                                {

                                }

                            }

                        }
                        catch (Exception e){

                        }

                        if (progressBar != null) {
                            progressBar.dismiss();
                        }

                        // Runs even if the row loop stopped early, because the catch around the
                        // loop swallows its exception and control falls through to here.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    // Any exception from the next step's constructor is printed
                                    // here, so it does not escape the Runnable.
                                    new Ws_na014data(_context ,_activity , MainActivity.class , _ym , _keyword );

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                    else
                    {
                        // The server message is shown only when the code is not "0". The dialog is
                        // closed inside the same runnable.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    RxToast.warning(json_msg, Toast.LENGTH_LONG);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (progressBar != null) {
                                    progressBar.dismiss();
                                }

                            }
                        });


                    }

                }
                catch (Exception e){

                    // Read and parse errors, such as a missing "rows", close the dialog and end the
                    // chain with a message.
                    if (progressBar != null) {
                        progressBar.dismiss();
                    }
                    _activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + e.getMessage()));

                }
                finally {

                    // This runs on every path, after a dismiss has already run in the branch
                    // taken.
                    if (progressBar != null) {
                        progressBar.dismiss();
                    }

                }

            }
        });


    }
}
