/*
 * Sends a password change for one vendor/employee, together with the current login token, to the
 * updateEmpData endpoint and shows a blocking dialog until the reply. On code "0", the returned
 * token replaces the in-memory token. The matching TXD000AMU11 row then gets the new token and the
 * new password. Any other code shows the server's message. The finally block of onResponse closes
 * the dialog.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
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

import org.json.JSONObject;

/**
 * The constructor sends the request, so the class is instantiated only for that side effect.
 */
public class Ws_updateEmpdata {
    
    private Context _context;
    private Activity _activity;
    private String _vndno;
    private String _empid;
    private String _pswd;
    private String _newpswd;
    public AppApplication _AppApplication;
    private ProgressDialog progressBar;

    private String[] domainList = null;
    private String platform = "ANDROID";
 
    
    public Ws_updateEmpdata(Context i_context, Activity i_activity, String i_vndno, String i_empid, String i_pswd, String i_newpswd) {
        _context = i_context;
        _activity = i_activity;
        _vndno = i_vndno;
        _empid = i_empid;
        _pswd = i_pswd;
        _newpswd = i_newpswd;
        
       
        if(_AppApplication == null)
        	_AppApplication = (AppApplication) _activity.getApplication();
        String url = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/updateEmpData";
        // JSONObject.quote escapes the values. A password a"b becomes "a\"b", which keeps the body
        // valid JSON.
        String json = "{\"CHECKVNDNO\":" + JSONObject.quote(_vndno) + ", \"CHECKEMPID\":" + JSONObject.quote(_empid) + ", \"PSWD\":" + JSONObject.quote(_pswd) + ", \"NEWPSWD\":" + JSONObject.quote(_newpswd) + ", \"TOKEN\":" + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + " }";

        OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        // MediaType.get throws on a malformed type string, while parse would return null.
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        
		progressBar = new ProgressDialog(_activity);
  	  	progressBar.setMessage("密碼更改中...");
        progressBar.setCancelable(false);
        progressBar.show();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			
		    @Override
		    public void onFailure(Call call, final IOException e) {
		    	// A network failure closes the dialog and asks the user to check Wi-Fi or mobile
		    	// data, unless the activity is closing.
		    	if(!_activity.isFinishing()){
					if(progressBar != null && progressBar.isShowing())
						progressBar.dismiss();
					_activity.runOnUiThread(new Runnable() {
				        public void run() {
				        	try{
				        		RxToast.warning("請確認已開啟Wi-Fi或行動數據!!",Toast.LENGTH_LONG);
				            	 
				            }catch(Exception ex){
				            	
				            	ex.printStackTrace();
				            }				            
						}
					});
		    	}
		    }
		    
		    @Override
		    public void onResponse(Call call, final Response response) throws IOException {
		    	
	            // The body can be read only once, so it is kept as a string for parsing below.
	            String body_msg = response.body().string(); 
	        
	            try {
		            final JSONObject json = new JSONObject(body_msg);            
	                if (json.optString("code").equalsIgnoreCase("0")) {
	                	//密碼檢查成功
	                	//取新TOKEN更新資料庫
	                	final String json_token_str = json.optString("token");	                	
	            		// The new token is set in memory before the database update, so the
	            		// session uses it even if the update fails.
	            		_AppApplication._LOGIN_TOKEN = json_token_str; 
	            		
						SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
						// The WHERE clause includes the old password, so only a row whose stored
						// password still matches is changed. If no row matches, nothing is updated
						// and no error is raised.
						String temp = "UPDATE TXD000AMU11 SET TOKEN=?, PSWD=? WHERE VNDNO=? AND EMPID=? AND PSWD=? ";
						try {
							db.execSQL( temp, new Object[]{ _AppApplication._LOGIN_TOKEN, _newpswd, _vndno, _empid, _pswd });
						}
					    catch(Exception ex){
					    }
						
						_activity.runOnUiThread(new Runnable() {
							  
						    public void run() {
						    	try {
									RxToast.success("密碼已修改完成，下次請用新密碼登入",Toast.LENGTH_LONG);
								   
								} catch (Exception ex) {
									ex.printStackTrace();
								}
						    }
						});
		        				        		    		
		          }
            	  else {
	            		// For a non-zero code the password is unchanged, and the server's msg is
	            		// shown as an error.
	            		final String json_msg = json.optString("msg");
	                	_activity.runOnUiThread(new Runnable() {
	        			  
	        			    public void run() {
	        			    	try {
	        			    		RxToast.error(json_msg,Toast.LENGTH_LONG);
	        				       
	        					} catch (Exception ex){
									ex.printStackTrace();
								}
	        			    }
	        			});		                	
	                }
	            }
	            catch (Exception e1) {
	            	// A parse failure means the server may or may not have applied the change, so
	            	// the message says the result is unknown instead of reporting failure.
	            	_activity.runOnUiThread(() -> RxToast.error("伺服器回應異常，無法確認密碼是否已修改!!", Toast.LENGTH_LONG));
	            }
	            finally {
	            	// This runs after success, a server error or a parse error, so the dialog is
	            	// closed in each of those cases.
	            	if(progressBar != null)
	    		    	progressBar.dismiss();
	            }
		    }
		});

    }
}
