/*
 * Uploads the logged-in vendor and employee's TXD000NAA11 rows still marked ULMK='N' to the
 * uploadNAA11Data endpoint, one batch per object, with all work started from the constructor. The
 * constructor calls getUploadData to build the request body, posts it asynchronously, and on a
 * reply marks the returned ID through updateULMK. checkNotUploadDataCount then decides whether to
 * construct another Ws_naa11data for the next batch or hand over to Ws_naa12data, and
 * _TASK_FINISH_FLAG_NAA11 on the shared AppApplication records which. A network failure, a
 * rejected code or an unparsable reply stops the chain.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.CursorUtils;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Ws_naa11data {
	 private Context _context ;	
	 private Activity _activity ;	
	 private SQLiteDatabase _sqldb;
	 private ProgressDialog progressBar;
	 public AppApplication _AppApplication = null ;	  
	 
	 public Ws_naa11data(Context mcontext,Activity activity,Class NextActivity){
		 _context = mcontext;
		 _activity = activity;		
		 if(_AppApplication==null) {
			 _AppApplication = (AppApplication) _activity.getApplication();			
		 }
		 // Writable handle used only by updateULMK; reads go through _databse.getCursorBySql.
		 _sqldb = _AppApplication._databse.getWritableDatabase();
		 
		 // Runs on the calling thread before any request, and may already mark unreadable rows
		 // 'A'.
		 HashMap<String, String> valueMap = this.getUploadData(); 
		 String strURL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP +_AppApplication._DEF_CONTEXT_PATH + "/api/uploadNAA11Data";
		 String jsondata = valueMap.get("JSONDATA").toString();
		 // "{}" is what getUploadData returns when no row was read or the query failed; the stage
		 // then counts as done and NAA12 starts at once, with no request sent.
		 if(jsondata.equalsIgnoreCase("{}")){
			 _AppApplication._TASK_FINISH_FLAG_NAA11 = true;
			 new Ws_naa12data(_context, _activity, DataExchangeActivity.class);
			 return;
		 }		
		 OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
		 RequestBody body = RequestBody.create(jsondata, MediaType.parse("application/json; charset=utf-8"));
		 Request request = new Request.Builder().post(body).url(strURL).build();
		 // 顯示進度條
		progressBar = new ProgressDialog(_activity);
	    progressBar.setMessage("施作數量上傳中...");
	    // Not cancelable, so the dialog stays until a callback dismisses it.
	    progressBar.setCancelable(false);
	    progressBar.show();
		 // OkHttp runs both callbacks on a background thread, which is why dialog and toast calls
		 // go through runOnUiThread.
		 client.newCall(request).enqueue(new Callback() {
			 @Override
			 public void onFailure(Call call, final IOException e) {
				 // A failed request marks nothing and starts no next batch or stage, so the rows
				 // stay 'N'; UI work is skipped once the activity is finishing.
				 if(!_activity.isFinishing()){
					 // 當請求失敗時從背景池中返回主執行序繼續做其它處理(例如更新View)
					 _activity.runOnUiThread(() -> {
						 if (progressBar != null && progressBar.isShowing()) {
							 progressBar.dismiss();
						 }
						 RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT);
					 });
				 }
			 }

			 @Override
			 public void onResponse(Call call, final Response response) throws IOException {
				 if (response.body() == null) return;
				 
				 // string() reads the whole body and can be called only once per response.
				 String strResult = response.body().string();
				 String strID="";
				 try {
					 JSONObject job = new JSONObject(strResult);
					 String strCode = job.optString("code");
					 strID = job.optString("ID");
					 // Code "0" marks the returned ID as uploaded ('Y') and "2" marks it as an
					 // error ('A'). Any other code ends the upload with the server's message and
					 // leaves the row 'N' for the next upload.
					 if (!strCode.equalsIgnoreCase("0") && !strCode.equalsIgnoreCase("2")) throw new IOException(job.optString("msg"));
					 if (!strCode.equalsIgnoreCase("0")) {
						 if (strCode.equalsIgnoreCase("2")) {
							 updateULMK(strID, "A");
						 }
					 }else if (strCode.equalsIgnoreCase("0")){
						 // Only the single ID in the reply is marked; any other rows of the batch
						 // stay 'N' and are selected again by the next batch.
						 updateULMK(strID, "Y");
					 }
					 // 從背景池中返回主執行序繼續做其它處理
					 _activity.runOnUiThread(() -> {
						 try {
							 if (progressBar != null) progressBar.dismiss();
							 // Also true when the count query fails, so a failing count ends this
							 // stage instead of repeating it.
							 if(checkNotUploadDataCount()){ // 此類資料已全部上傳，繼續下一項
								 _AppApplication._TASK_FINISH_FLAG_NAA11 = true;
								 new Ws_naa12data(_context, _activity, DataExchangeActivity.class);
							 }else{ // 還有要上傳的資料繼續上傳
								 _AppApplication._TASK_FINISH_FLAG_NAA11 = false;
								 // Each new object selects from the table again, so the loop moves
								 // forward only as rows leave 'N'.
								 new Ws_naa11data(_context, _activity, DataExchangeActivity.class);
							 }

						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					 });
				 } catch (Exception e) {
					 // Rejected codes and parse errors land here, and nothing further is started.
					 e.printStackTrace();
					 _activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
				 } finally {
					 // Runs after every parsed or failed reply; the isShowing check keeps it from
					 // repeating the dismiss already done on the success path.
					 _activity.runOnUiThread(() -> {
						 if (progressBar != null && progressBar.isShowing()) {
							 progressBar.dismiss();
						 }
					 });
				 }

			 }
		 });
	 }

	 /**
	  * Writes ULMK and the current Utils.getDate() into ULDAT for the row with this ID; SQL errors
	  * are swallowed, which leaves the row unchanged.
	  */
	 private void updateULMK(String id	, String state){
			String strSql = "UPDATE TXD000NAA11 SET ULMK=? , ULDAT=? WHERE ID=? ";
			Object[] args = new Object[]{state, Utils.getDate(), id};
			try {
				_sqldb.execSQL(strSql, args);
			} catch (Exception e) {
			}
	 }	 
	 
	 /**
	  * Returns false only when the count of this login's 'N' rows can be read and is above zero;
	  * an empty cursor or any exception yields true.
	  */
	 public boolean checkNotUploadDataCount(){
		 boolean blFlag = true;
		 try {
			 String strSql = "SELECT COUNT(*) AS CNT FROM TXD000NAA11 WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' AND TXEMP='" + _AppApplication._LOGIN_EMPID+"' AND ULMK='N' " ;
			 Cursor cr = _AppApplication._databse.getCursorBySql(strSql);	
			 if(cr.moveToFirst()) {
				 if(cr.getInt(cr.getColumnIndex("CNT"))!=0)blFlag = false;
			 }
			 cr.close();			 
			 
		 }catch(Exception e) {
		 }
		 
		 return blFlag;
	 }		
	 
	 
	  //取得目前準備上傳的資料
	  private HashMap<String, String> getUploadData(){
			// The returned map's only key is JSONDATA.
			HashMap<String, String> retHashMap = new HashMap<String, String>();
			Cursor cr_qry=null;
			String strSql ="";
			// Lowest IDs first, at most _UPLOAD_LIMIT_COUNT_PHOTO rows per batch.
			strSql = "SELECT * FROM TXD000NAA11 WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' AND TXEMP='" + _AppApplication._LOGIN_EMPID+"' AND ULMK='N' ORDER BY ID LIMIT "+_AppApplication._UPLOAD_LIMIT_COUNT_PHOTO;
			StringBuilder sbJSONALL = new StringBuilder();
			try {
				cr_qry =  _AppApplication._databse.getCursorBySql(strSql);
				if (cr_qry != null) {
					int idx_ID = cr_qry.getColumnIndex("ID");	
					while(cr_qry.moveToNext()) {
						String strID = "";
						boolean success = false;
						
							try {
								strID = CursorUtils.getUtf8StringOrEmpty(cr_qry, idx_ID);
								StringBuilder sb = new StringBuilder();
								// Every column goes in as a JSON string escaped by
								// JSONObject.quote, whatever its SQLite type.
								for(String field : cr_qry.getColumnNames()){
									int fieldIndex = cr_qry.getColumnIndex(field);
									String value = CursorUtils.getUtf8StringOrEmpty(cr_qry, fieldIndex);
									sb.append("\"")
									  .append(field)
									  .append("\" : ")
									  .append(JSONObject.quote(value))
									  .append(", ");
								}

								// The login fields are repeated inside each row's object.
								sb.append("\"CHECKVNDNO\" : ").append(JSONObject.quote(_AppApplication._LOGIN_VNDNO)).append(", ");
								sb.append("\"CHECKEMPID\" : ").append(JSONObject.quote(_AppApplication._LOGIN_EMPID)).append(", ");
								sb.append("\"TOKEN\" : ").append(JSONObject.quote(_AppApplication._LOGIN_TOKEN)).append(", ");
								// The substring drops the trailing ", ", so a builder ending in
								// "TOKEN" : "t",  closes as "TOKEN" : "t"}.
								sbJSONALL.append("{")
								  .append(sb.substring(0, sb.length() - 2))
								  .append("}, ");
								success = true;						

							} catch (Exception ex) {
						} finally {
								// 無法組成上傳資料的筆數標記為異常
								if (!success && !strID.isEmpty()) {
									updateULMK(strID, "A");
								}
							}
					}
					cr_qry.close();
				}
				// Empty when no row matched or every row failed to serialize; failed rows are
				// already 'A', so they do not hold the stage open.
				if(sbJSONALL.length()==0){
					_AppApplication._TASK_FINISH_FLAG_NAA11 = true;
					retHashMap.put("JSONDATA","{}");
				}else {
					// Objects are joined by ", " with no enclosing brackets; two rows give {...},
					// {...}.
					retHashMap.put("JSONDATA", sbJSONALL.substring(0, sbJSONALL.length() - 2));
				}				
			}catch(Exception e) {
				// Any query or cursor error also yields the "{}" result, which the constructor
				// treats as finished.
				retHashMap.put("JSONDATA","{}");
			}
			
			return retHashMap;
	  }
	    
}
