/*
 * Uploads TXD000NAA12 rows still marked ULMK='N' for the logged-in vendor and employee to the
 * uploadNAA12Data endpoint in batches, in the same pattern as the NAA11 stage: the constructor
 * builds the body with getUploadData, posts it asynchronously, marks the reply's ID, then
 * constructs another Ws_naa12data or hands over to Ws_naa13data. Rows are matched by ID together
 * with RVCOEFID, so the _RVCOEFID field written by getUploadData is state that every later
 * updateULMK call reads. _TASK_FINISH_FLAG_NAA12 on AppApplication records whether this stage has
 * finished. Column values are read as UTF-8 blobs and trimmed before being quoted.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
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

public class Ws_naa12data {
	 private Context _context ;	
	 private Activity _activity;		
	 private SQLiteDatabase _sqldb;
	 private ProgressDialog progressBar;
	 public AppApplication _AppApplication = null ;	  
	 
	 private String platform = "ANDROID";
	 private String _ym;
	 private String _keyword;	 
	 private String[] domainList = null;
	 // RVCOEFID of the row sent: rows of one item share its ID, one per coefficient.
	 private String _RVCOEFID = "";
	 
	 public Ws_naa12data(Context mcontext,Activity activity,Class NextActivity){
		 _context = mcontext;
		 _activity = activity;		
		 if(_AppApplication==null) {
			 _AppApplication = (AppApplication) _activity.getApplication();			
		 }
		 _sqldb = _AppApplication._databse.getWritableDatabase();
		 // As in NAA11, rows that fail to serialize are marked 'A' here, before any request is
		 // sent.
		 HashMap<String, String> valueMap = this.getUploadData(); 
		 String strURL = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP +_AppApplication._DEF_CONTEXT_PATH + "/api/uploadNAA12Data";
		 String jsondata = valueMap.get("JSONDATA").toString();
		 
		// "{}" means no row was read or the query failed; NAA13 then starts at once with no
		// request.
		if(jsondata.equalsIgnoreCase("{}")) {
			_AppApplication._TASK_FINISH_FLAG_NAA12 = true;
			new Ws_naa13data(_context, _activity, DataExchangeActivity.class);
			return;
		}
		 OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
	
         RequestBody requestBody = RequestBody.create(
                 jsondata,
                 MediaType.get("application/json; charset=utf-8")
         );

         // 建立請求
         Request request = new Request.Builder().post(requestBody).url(strURL).build();
		 // 顯示進度條
         progressBar = new ProgressDialog(_activity);
	     progressBar.setMessage("修正係數上傳中...");
	     progressBar.setCancelable(false);
	     // Not cancelable, so the dialog stays until a callback dismisses it.
	     progressBar.show();
         // Both callbacks run on an OkHttp background thread.
         client.newCall(request).enqueue(new Callback() {
             @Override
             public void onFailure(Call call, IOException e) {
                 // On a network failure the dialog is closed and the failure shown; no next batch
                 // or stage is started.
                 if(!_activity.isFinishing()){
                     if (progressBar != null && progressBar.isShowing()) {
                         progressBar.dismiss();
                     }
                     _activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
                 }
             }
            
             @Override
             public void onResponse(Call call, final Response response) throws IOException {
                 // string() reads the whole body and can be called only once per response.
                 final String strResult = response.body().string();
                 String strID="";
                 try {
                     JSONObject job = new JSONObject(strResult);
                     // The code is compared as text; a numeric 0 in the reply also comes back from
                     // optString as "0".
                     String strCode = job.optString("code");
                     // Other codes than "0" and "2" end the upload with the server's message and
                     // leave the row 'N'.
                     if (!strCode.equalsIgnoreCase("0") && !strCode.equalsIgnoreCase("2")) throw new IOException(job.optString("msg"));
                     // getString throws when the reply has no "ID", unlike optString. Then no row
                     // is marked, the failure is shown and no next batch runs; the finally block
                     // still closes the dialog.
                     strID = job.getString("ID");
                     // Code "0" sets 'Y' and "2" sets 'A'.
                     if (!strCode.equalsIgnoreCase("0")) {
                         if (strCode.equalsIgnoreCase("2")) {
                             updateULMK(strID, "A");
                         }
                     }else if (strCode.equalsIgnoreCase("0")){
                         updateULMK(strID, "Y");
                     }
                     // The next batch or stage is started on the UI thread because its constructor
                     // creates and shows a dialog.
                     _activity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 // Also true when the count query fails, so the stage ends instead
                                 // of repeating.
                                 if(checkNotUploadDataCount()){ // 此類資料已全部上傳，繼續下一項
                                     _AppApplication._TASK_FINISH_FLAG_NAA12 = true;
                                     new Ws_naa13data(_context, _activity, DataExchangeActivity.class);
                                 }else{ // 還有要上傳的資料繼續上傳
                                     _AppApplication._TASK_FINISH_FLAG_NAA12 = false;
                                     // Only the replied ID leaves 'N', so the other rows of this
                                     // batch are selected again.
                                     new Ws_naa12data(_context, _activity, DataExchangeActivity.class);
                                 }

                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }
                     });
                 } catch (Exception e) {
                     // 回應被拒或無法解析時顯示錯誤並結束上傳
                     _activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
                 } finally {
                     if (progressBar != null)progressBar.dismiss();
                 }

             }
         });
    }
	 
	 /**
	  * Sets ULMK ('Y' uploaded, 'A' error) and ULDAT for the row sent (ID and RVCOEFID); SQL errors are ignored.
	  */
	 private void updateULMK(String id	, String state){
			// IFNULL makes a NULL RVCOEFID compare as "", so a row whose RVCOEFID is NULL (read
			// back as "" by getUploadData) still matches.
			String strSql = "UPDATE TXD000NAA12 SET ULMK=? , ULDAT=? WHERE ID=? AND IFNULL(RVCOEFID,'')=? ";
			Object[] args = new Object[]{state, Utils.getDate(), id, _RVCOEFID};
			try {
				_sqldb.execSQL(strSql, args);
			} catch (Exception e) {
			}
	 }
	 
	 	 
	 /**
	  * Counts every 'N' row of this login regardless of RVCOEFID; returns true when the count is
	  * zero, no row comes back, or the query throws.
	  */
	 public boolean checkNotUploadDataCount(){
		 boolean blFlag = true;
		 try {
			 String strSql = "SELECT COUNT(*)  AS CNT FROM TXD000NAA12 WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' AND TXEMP='" + _AppApplication._LOGIN_EMPID+"' AND ULMK='N' " ;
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
			strSql = "SELECT * FROM TXD000NAA12 WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' AND TXEMP='" + _AppApplication._LOGIN_EMPID+"' AND ULMK='N' ORDER BY ID LIMIT "+_AppApplication._UPLOAD_LIMIT_COUNT_PHOTO;
			StringBuffer sb = null;
			StringBuffer sbJSONALL = new StringBuffer();
			String strID = "";
			try {
				cr_qry =  _AppApplication._databse.getCursorBySql(strSql);									
						// A null cursor throws here and is caught by the outer catch, giving "{}".
						while(cr_qry.moveToNext()) {
							boolean rowDone = false;
							strID = "";
							try {
								// The blob is decoded as UTF-8 and trimmed; a blob holding " 12 "
								// gives "12", and NULL gives "".
								strID = cr_qry.getBlob(cr_qry.getColumnIndex("ID"))==null?"":(new String(cr_qry.getBlob(cr_qry.getColumnIndex("ID")),"UTF8") ).trim();
								// Set before the row is serialized, so both the finally block's
								// 'A' marking and the later reply handling use this value.
								_RVCOEFID = cr_qry.getBlob(cr_qry.getColumnIndex("RVCOEFID"))==null?"":(new String(cr_qry.getBlob(cr_qry.getColumnIndex("RVCOEFID")),"UTF8") ).trim();
								sb = new StringBuffer();
								// Each column is read inside its own try, so one unreadable value
								// does not fail the whole row.
								for (int i = 0; i < cr_qry.getColumnNames().length; i++) {
									try {

										String value = cr_qry.getBlob(cr_qry.getColumnIndex(cr_qry.getColumnNames()[i]))==null?"":(new String(cr_qry.getBlob(cr_qry.getColumnIndex(cr_qry.getColumnNames()[i])),"UTF8") ).trim();
										sb.append("\""+cr_qry.getColumnNames()[i]+"\""+" : "+JSONObject.quote(value)+ ", ");
									} catch (Exception e) {
										// 欄位讀取失敗時以空字串上傳
										sb.append("\""+cr_qry.getColumnNames()[i]+"\""+ " : \"\", ");
										continue;
									}
								}

								// The login fields are repeated inside each row's object.
								sb.append("\"CHECKVNDNO\""+ " : "+JSONObject.quote(_AppApplication._LOGIN_VNDNO)+", ");
								sb.append("\"CHECKEMPID\""+ " : "+JSONObject.quote(_AppApplication._LOGIN_EMPID)+", ");
								sb.append("\"TOKEN\""+ " : "+ JSONObject.quote(_AppApplication._LOGIN_TOKEN) +", ");

								sbJSONALL.append("{");
								// The substring drops the builder's trailing ", " before the
								// object is closed.
								sbJSONALL.append(sb.toString().substring(0, sb.toString().length() - 2));
								sbJSONALL.append("}, ");
								// Set only after the object is appended; unlike NAA11, the finally
								// block marks 'A' even when strID is empty.
								rowDone = true;
							}catch(Exception e) {
							}finally {
								// 無法組成上傳資料的筆數標記為異常
								if(!rowDone)updateULMK( strID,"A");
							}
					}
				if(cr_qry != null) {
					cr_qry.close();
				}

				// Objects are joined by ", " with no enclosing brackets, and the last separator is
				// removed.
				if(sbJSONALL.length() > 0) {
					retHashMap.put("JSONDATA", sbJSONALL.toString().substring(0,sbJSONALL.toString().length()-2));
				}else {
					_AppApplication._TASK_FINISH_FLAG_NAA12 = true;
					retHashMap.put("JSONDATA","{}");
				}
			
			}catch(Exception e) {
				// Any failure gives "{}", so the constructor moves on to NAA13.
				retHashMap.put("JSONDATA","{}");
				
			}

	    return retHashMap;
	  }
	  
	    
}
