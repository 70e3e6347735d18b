/*
 * Asks the server for its system time and app control parameters, then stores them in memory and
 * in the local database. A blocking progress dialog stays up while the request runs. On code "0"
 * the SYS rows of TXD000SEPA1 are replaced, and the device clock may be set. The flow then returns
 * to DataExchangeActivity if the previous screen was MainActivity, and otherwise chains into
 * Ws_userdata. OkHttp calls back on a background thread, so toasts, dialog dismissal and
 * navigation are mostly posted through runOnUiThread.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.taltavia.mosvnd.InitActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.view.RxToast;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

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
 * All the work happens in the constructor, so callers create an instance only to start the request
 * and keep no reference to it.
 */
public class Ws_systime {
	private Context _context;
	private Activity _activity;
	public  AppApplication  _AppApplication;
	private SharedPreferences prefs;
	private String[] domainList = null;
	private String platform = "ANDROID";
	private String token_str = "", cellmodel = "", system = "", cllphnnumber = "";
	private ProgressDialog progressBar;
	
	/**
	 * The activity's application must be an AppApplication, because it is cast to that type to
	 * read the server address, the device id and the database.
	 */
	public Ws_systime(Context i_context, Activity i_activity, final Class NextActivity) {
		_context = i_context;
		_activity = i_activity;
		// The field has no initializer, so this branch runs on every construction.
		if(_AppApplication == null)
			_AppApplication = (AppApplication) _activity.getApplication();	
		// The endpoint URL is protocol + host + context path, all taken from the application
		// object.
		String url = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/getSYSTIMEData";
		
		// The body carries only the device identifier, for example {"LOGINDEVICE":"X"}.
		String json = "{\"LOGINDEVICE\":\""+ _AppApplication._LOGINDEVICE +"\"}";
		OkHttpClient client = NetWorkOkhttp.getSafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

  	  	// The dialog cannot be cancelled by the user, so only the callbacks below close it.
  	  	progressBar = new ProgressDialog(_activity);
  	  	progressBar.setMessage("時間同步中...");
        progressBar.setCancelable(false);
        progressBar.show();
		Call call = client.newCall(request);
		// enqueue returns at once, and both callbacks run on an OkHttp worker thread.
		call.enqueue(new Callback() {
			
		    @Override
		    public void onFailure(Call call, final IOException e) {
	    		// UI work is skipped when the activity is already finishing, so nothing is posted
	    		// to a closing window.
	    		if(!_activity.isFinishing()){
	    			_activity.runOnUiThread(() -> {
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
						}
						RxToast.error("連線失敗: " + e.getMessage());
					});
	    		}
	    		e.printStackTrace();
		    }
		    
		    @Override
		    public void onResponse(Call call, Response response) throws IOException {
		    	
		    	if(response.body() == null)
					return;
	            try {
	            	String body = response.body().string();
		            final JSONObject json = new JSONObject(body);            
	                // optString returns "" for a missing code, so a reply without one takes the
	                // else branch.
	                if (json.optString("code").equalsIgnoreCase("0")) {
	
	            		JSONArray rowArray = new JSONArray();
	            		String rows = "";
	            		String systime = "";
	            		String appver = "";
	            		String appstopbegin = "";
	            		String appstopend = "";
	            		String appstopmsg = "";
	            		String appnewsbegin = "";
	            		String appnewsend = "";
	            		String appnewsmsg = "";
	            		try{
		            		SQLiteDatabase db = _AppApplication._databse.getWritableDatabase();
		            		
		            		rows = json.getString("rows");
							rowArray  = new JSONArray(rows);
							
							try{
								// Old SYS parameter rows are deleted first so the inserts below do
								// not pile up duplicates; a failed delete is ignored.
								db.execSQL( "DELETE FROM TXD000SEPA1 WHERE MODID='SYS' AND PARMID IN ('SYSTIME','APPVER', 'APPSTOPBEGIN', 'APPSTOPEND', 'APPSTOPMSG', 'APPNEWSBEGIN', 'APPNEWSEND', 'APPNEWSMSG')");		
						    }
						    catch(Exception ex){
						    }
							
							// Each row overwrites the same local variables. With three rows, only
							// the third row's values are inserted. With zero rows, every insert
							// stores an empty string.
							for(int i=0 ;i<rowArray.length();i++) {
								systime = rowArray.getJSONObject(i).optString("SYSTIME");
								// An unparseable SYSTIME throws ParseException, which jumps to its
								// handler below and skips all inserts and navigation.
								Date Date_TIME = Utils.stringToDate(systime, "yyyy-MM-dd HH:mm:ss"); 
								// sync the device clock on G60 / PD470 devices
								try {
									// The clock is set only for these two device ids. Any failure,
									// such as a denied permission, is swallowed so the sync goes
									// on.
									if(_AppApplication._LOGINDEVICE.equalsIgnoreCase("G60") || _AppApplication._LOGINDEVICE.equalsIgnoreCase("PD470")) {
                                        SystemClock.setCurrentTimeMillis(Date_TIME.getTime());
										// The second model also gets a fixed time zone through
										// AlarmManager.
										if(_AppApplication._LOGINDEVICE.equalsIgnoreCase("PD470")) {
                                            AlarmManager alarm = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
                                            alarm.setTimeZone("Asia/Taipei");
                                        }
                                    }
								}
								catch(Exception ex){
								}
								_AppApplication._SYSTIME = systime;	
								
								// APPVER is read with getString, so a missing key throws to the
								// generic catch below and skips every insert.
								appver = rowArray.getJSONObject(i).getString("APPVER");
								_AppApplication._APPVER = appver;
								// These fields are optional as a group. The first missing key
								// stops reading the rest but keeps values already read. The news
								// values are kept only in the database, not on the application
								// object.
								try {
									appstopbegin = rowArray.getJSONObject(i).getString("APPSTOPBEGIN");
									_AppApplication._APP_STOP_BEGIN = appstopbegin;
									appstopend = rowArray.getJSONObject(i).getString("APPSTOPEND");
									_AppApplication._APP_STOP_END = appstopend;
									appstopmsg = rowArray.getJSONObject(i).getString("APPSTOPMSG");
									_AppApplication._APP_STOP_MSG = appstopmsg;
									appnewsbegin = rowArray.getJSONObject(i).getString("APPNEWSBEGIN");
									appnewsend = rowArray.getJSONObject(i).getString("APPNEWSEND");
									appnewsmsg = rowArray.getJSONObject(i).getString("APPNEWSMSG");
								}
								catch(Exception ex){
								}
							} 
							// Each insert has its own try, so one failing row does not stop the
							// others. Values are bound as parameters, not spliced into the SQL.
							String temp;
							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'SYSTIME', 'SYSTIME', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ systime });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPVER', 'APPVER', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appver });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPSTOPBEGIN', 'APPSTOPBEGIN', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appstopbegin });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPSTOPEND', 'APPSTOPEND', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appstopend });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPSTOPMSG', 'APPSTOPMSG', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appstopmsg });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPNEWSBEGIN', 'APPNEWSBEGIN', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appnewsbegin });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPNEWSEND', 'APPNEWSEND', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appnewsend });
							}catch(Exception ex){}

							temp = "INSERT INTO TXD000SEPA1 ( MODID, PARMID, PARMNM, CTLMK, SETID, COMT, TXDAT, TXEMP ) VALUES ( 'SYS', 'APPNEWSMSG', 'APPNEWSMSG', 'Y', ?, '', '', 'BATCH' );";
							try {
								db.execSQL( temp, new Object[]{ appnewsmsg });
							}catch(Exception ex){}
							   
						    if(progressBar != null)
						    	progressBar.dismiss();
						    // When coming from MainActivity, the flow goes back to the data
						    // exchange screen. Otherwise it continues the startup chain by
						    // downloading user data.
						    if(_AppApplication._PRE_ACTIVITY_NAME.equalsIgnoreCase("MainActivity")) {
						    	Intent intent = new Intent();
							    intent.setClass(_activity, DataExchangeActivity.class);
							    // CLEAR_TOP reuses an existing DataExchangeActivity in the task
							    // and removes the activities above it.
							    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    _activity.startActivity(intent);
							    _activity.finish();	
						    } else {
								try {
									_activity.runOnUiThread(new Runnable() {
								        public void run() {
											try{
												new Ws_userdata(_context, _activity, InitActivity.class);
								            }catch(Exception ex){
								            	ex.printStackTrace();
								            }
										} 
									});	
								} catch (Exception e) {
									// This is reached only if posting the runnable throws. Errors
									// inside Ws_userdata are caught within the runnable instead.
									_activity.runOnUiThread(new Runnable() {
								        public void run() {
											try{
												RxToast.warning("資料下載失敗，請確認Wi-Fi 並進行連線("+getClass().getName()+"_S007)",1);
								            	
								            }catch(Exception ex){
								            	ex.printStackTrace();
								            }
										} 
									});								    	
								}
						    }
		            	}
	            		
						catch(ParseException ex)	{
							// the dialog is closed in the outer finally
							_activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + ex.getMessage()));
						}
						catch(Exception ex) {
							_activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + ex.getMessage()));
						}
	            	
	                }
	                else {
	                	// For a non-zero code the server's msg text is shown; the finally block
	                	// also closes the dialog.
	                	final String json_msg = json.optString("msg");
	                	_activity.runOnUiThread(new Runnable() {
					            public void run() {
					            	try{
					            		RxToast.warning(json_msg);
					            	} catch(Exception ex){
						             	ex.printStackTrace();
						            }
									if(progressBar != null)
						            	progressBar.dismiss();
								} 
							});		                	
	                }
	            }
	            catch (Exception e1) {
	            	// This catches an unreadable body, invalid JSON and any other exception not
	            	// handled inside.
	            	_activity.runOnUiThread(() -> RxToast.error("資料下載失敗: " + e1.getMessage()));
	            }
	            finally {
	            	// The finally block runs after every branch of the try. The isShowing check
	            	// makes a second dismiss harmless when an earlier branch already closed the
	            	// dialog.
	            	_activity.runOnUiThread(() -> {
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
						}
					});
	            	
	            }
		    }
		});
	}
	
}
