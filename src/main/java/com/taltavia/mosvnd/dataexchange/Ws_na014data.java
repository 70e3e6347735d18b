/*
 * Fetches NA014 rows from the server for the logged-in vendor and copies them into the local
 * TXD000NA014 table, then rebuilds the shared NA011 contract list and reopens
 * DataExchangeActivity. Creating the object starts everything: the constructor builds a JSON body
 * with the login vendor, employee, token, year-month and keyword, shows a blocking progress dialog
 * and enqueues an OkHttp POST. The callbacks run on OkHttp's background thread, so toasts and list
 * building are posted with runOnUiThread. A "0" code writes the rows; any other code shows the
 * server's msg; network or parsing failures show an error toast.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ws_na014data {

    private Context _context;
    private Activity _activity;
    private ProgressDialog progressBar;
    private String _ym;
    private String _keyword;
    public AppApplication _AppApplication;
    private String[] domainList = null;
    private String platform = "ANDROID";

    /**
     * ym and keyword are stored and sent as YM and KEYWORD; the response handling does not read
     * them again.
     */
    public Ws_na014data(Context context, final Activity activity, final Class c, String ym, String keyword) {
        _context = context;
        _activity = activity;

        _ym = ym;
        _keyword = keyword;

        // The field has no initializer, so it is null here and is always taken from the activity's
        // application.
        if(_AppApplication == null) {
            _AppApplication = (AppApplication) activity.getApplication();
        }
        // The parts are joined with no separator added, so each configured piece has to carry its
        // own slashes.
        String mURL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP +
                _AppApplication._DEF_CONTEXT_PATH + "/api/getNA014Data";

        // JSONObject.quote adds the surrounding quotes and escapes characters, so a keyword
        // containing a quote or backslash still yields valid JSON.
        String _postParam = "{" +
                "\"CHECKVNDNO\":" + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", " +
                "\"CHECKEMPID\":" + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", " +
                "\"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", " +
                "\"YM\":" + JSONObject.quote(ym) + ", " +
                "\"KEYWORD\":" + JSONObject.quote(keyword) + " " +
                "}";


        OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);

        RequestBody body = RequestBody.create(_postParam, MediaType.get("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .post(body)
                .url(mURL)
                .build();

        // Not cancelable, so only the callbacks below can close it.
        progressBar = new ProgressDialog(_activity); progressBar.setMessage("修正係數資料同步中..."); progressBar.setCancelable(false); progressBar.show();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows a message. The dialog is closed only while the activity
                // is not finishing.
                if(!_activity.isFinishing()) {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    _activity.runOnUiThread(() -> RxToast.error("連線失敗: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    // string() reads the whole body at once and can be called only once per
                    // response.
                    String responseBody = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseBody);

                    String code = jsonObject.optString("code");

                    // A missing code reads as "" from optString and falls to the else branch like
                    // any non-zero code.
                    if(code.equalsIgnoreCase("0")) {

                        // No transaction wraps the loop, so each statement takes effect on its own
                        // and rows written before a failure stay written.
                        SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();

                        // getString throws when "rows" is absent. That jumps to the outer catch,
                        // which shows a toast, and the finally still closes the dialog.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("rows"));

                        try {
                            // optString yields "" for an absent field, so missing columns are
                            // stored as empty strings rather than NULL.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                String ID = jsonArray.getJSONObject(i).optString("ID");
                                String CO = jsonArray.getJSONObject(i).optString("CO");
                                String PMFCT = jsonArray.getJSONObject(i).optString("PMFCT");
                                String RVSNO = jsonArray.getJSONObject(i).optString("RVSNO");
                                String EQNO = jsonArray.getJSONObject(i).optString("EQNO");
                                String RDFRMNO = jsonArray.getJSONObject(i).optString("RDFRMNO");
                                String SORT = jsonArray.getJSONObject(i).optString("SORT");
                                String IT = jsonArray.getJSONObject(i).optString("IT");
                                String RDFRMNM = jsonArray.getJSONObject(i).optString("RDFRMNM");
                                String PARTNM = jsonArray.getJSONObject(i).optString("PARTNM");
                                String MNTIT = jsonArray.getJSONObject(i).optString("MNTIT");
                                String STD = jsonArray.getJSONObject(i).optString("STD");
                                String LL = jsonArray.getJSONObject(i).optString("LL");
                                String UPL = jsonArray.getJSONObject(i).optString("UPL");
                                String UN = jsonArray.getJSONObject(i).optString("UN");
                                String ATR = jsonArray.getJSONObject(i).optString("ATR");
                                String MTNO = jsonArray.getJSONObject(i).optString("MTNO");
                                String EQTYPE = jsonArray.getJSONObject(i).optString("EQTYPE");
                                String EQKD = jsonArray.getJSONObject(i).optString("EQKD");
                                String RGNID = jsonArray.getJSONObject(i).optString("RGNID");
                                String CHKSTD = jsonArray.getJSONObject(i).optString("CHKSTD");

                                // Every row in one response gets the current employee id and the
                                // system date at the time it is processed.
                                String TXEMP = _AppApplication._EMPID;
                                String TXDAT = Utils.getSYSDate();

                                String deletesql = "DELETE FROM TXD000NA014 WHERE ID = ? ";
                                String insertsql = "INSERT INTO TXD000NA014 " +
                                                "( ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, RDFRMNM, PARTNM, MNTIT, STD, LL, UPL, UN, ATR, TXEMP, TXDAT, MTNO, EQTYPE, EQKD, RGNID, CHKSTD ) " +
                                                "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";

                                // a row that fails to delete or insert is skipped
                                try {
                                    // Deleting by ID and then inserting replaces any stored row
                                    // with that ID; for a new ID the delete removes nothing.
                                    db.execSQL(deletesql, new Object[]{ID});
                                } catch (Exception e) {

                                }

                                try {
                                    db.execSQL(insertsql, new Object[]{ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT, IT, RDFRMNM, PARTNM, MNTIT, STD, LL, UPL, UN, ATR, TXEMP, TXDAT, MTNO, EQTYPE, EQKD, RGNID, CHKSTD});
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {
                            // Reached when an array element is not a JSON object; the loop stops
                            // there, and rows already written are kept.
                            Log.e(this.getClass().getName(), e.getMessage());
                        }

                        try {
                            if(progressBar != null) { progressBar.dismiss(); }

                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cursor list_cursor;
                                    int list_itemCount;
                                    try {
                                        // The shared list is replaced before the query, so if the
                                        // query throws, the list is left empty and no navigation
                                        // happens.
                                        _AppApplication._list_in_data_NA011 = new ArrayList<HashMap<String, Object>>();

                                        String SQL = "SELECT CNTRCO, CNTRNO, CNTRNONM" +
                                                " , COUNT(DISTINCT RVSNO) AS RVSNOCNT ";
                                        SQL += " FROM TXD000NA011";
                                        // The vendor number is spliced into the SQL text as a
                                        // quoted literal.
                                        SQL += " WHERE CNTRVND='" + _AppApplication._LOGIN_VNDNO + "' ";

                                        // RVSNOCNT counts distinct revisions per contract, so a
                                        // contract whose rows have RVSNO A, A and B gives 2;
                                        // CNTRNONM is not grouped, so SQLite takes it from one row
                                        // of the group.
                                        SQL += " GROUP BY CNTRCO, CNTRNO ";
                                        SQL += " ORDER BY CNTRCO, CNTRNO ";

                                        list_itemCount = 0;
                                        list_cursor = _AppApplication._databse.getCursorBySql(SQL);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        while (list_cursor.moveToNext()) {

                                            try {
                                                HashMap<String, Object> arr = new HashMap<String, Object>();
                                                // Each text column is read as bytes, decoded as
                                                // UTF-8 and trimmed; a NULL column becomes "".
                                                String CNTRCO = list_cursor.getBlob(list_cursor.getColumnIndex("CNTRCO")) == null ? "" : new String(list_cursor.getBlob(list_cursor.getColumnIndex("CNTRCO")), "UTF8").trim();

                                                String CNTRNO = list_cursor.getBlob(list_cursor.getColumnIndex("CNTRNO")) == null ? "" : new String(list_cursor.getBlob(list_cursor.getColumnIndex("CNTRNO")), "UTF8").trim();

                                                String CNTRNONM = list_cursor.getBlob(list_cursor.getColumnIndex("CNTRNONM")) == null ? "" : new String(list_cursor.getBlob(list_cursor.getColumnIndex("CNTRNONM")), "UTF8").trim();

                                                int RVSNOCNT = list_cursor.getInt(list_cursor.getColumnIndex("RVSNOCNT"));


                                                arr.put("CNTRCO", CNTRCO);
                                                arr.put("CNTRNO", CNTRNO);
                                                arr.put("CNTRNONM", CNTRNONM);
                                                arr.put("RVSNOCNT", RVSNOCNT + "");
                                                // The counter is pre-incremented, so the first
                                                // contract is labelled "(1)" and the next "(2)"; a
                                                // row that throws earlier is not counted, keeping
                                                // the numbers consecutive.
                                                arr.put("LBLCNTRNO", "(" + (++list_itemCount) + ")合約：");
                                                arr.put("LBLRVSNOCNT", "修復單數量：");
                                                _AppApplication._list_in_data_NA011.add(arr);
                                            } catch (Exception e) {
                                                // Only the failing row is skipped; the loop goes on
                                                // with the next one.
                                                RxToast.error("UI錯誤(UI_E_003)(ListView)");
                                            }
                                        }

                                        if (list_cursor != null) { list_cursor.close(); }

                                        Intent intent = new Intent();
                                        intent.setClass(_activity, DataExchangeActivity.class);
                                        // If DataExchangeActivity is already in the task, the
                                        // activities above it are cleared, and the current
                                        // activity is finished right after.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        _activity.startActivity(intent);
                                        _activity.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                    } else {

                    // The server's msg is shown as is; an absent msg gives an empty warning.
                    final String json_msg = jsonObject.optString("msg");

                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    RxToast.warning(json_msg, Toast.LENGTH_LONG);
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                if(progressBar != null) { progressBar.dismiss(); }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Covers a body that is not JSON, a missing rows field and other failures
                    // before the UI work is posted.
                    _activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + e.getMessage()));
                } finally {
                    // Runs on every response path, including exceptions caught above.
                    if(progressBar != null) { progressBar.dismiss(); }
                }
            }

        });
    }
}
