/*
 * Uploads photo records still marked ULMK='N' for the logged-in vendor and employee, one batch per
 * instance, then chains on. The constructor asks getUploadData for a JSON payload and, if it is
 * "{}", sets the NAA13 finish flag and starts Ws_naa14data. Otherwise it posts the payload to
 * /api/uploadNAA13Data and sets the ULMK mark of the returned ID from the reply code. On the UI
 * thread it then starts Ws_naa14data when checkNotUploadDataCount finds no 'N' rows, or builds a
 * new Ws_naa13data to send the next batch.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.utils.NetWorkOkhttp;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.RxEncodeTool;
import com.tamsiree.rxkit.RxFileTool;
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

/** 上傳 TXD000NAA13 待上傳照片資料 */
public class Ws_naa13data {
	private Context _context;
	private Activity _activity;
	public AppApplication _AppApplication;
	private String[] domainList = null;
	private String platform = "ANDROID";
	private ProgressDialog progressBar;
	private SQLiteDatabase _sqldb;
	@SuppressWarnings("unused")
	private String _ym;
	@SuppressWarnings("unused")
	private String _keyword;

	public Ws_naa13data(Context context, Activity activity, Class NextActivity) {
		_context = context;
		_activity = activity;
		// A new instance's field starts null, so this branch is always taken and the application
		// object comes from the activity.
		if (_AppApplication == null) {
			_AppApplication = (AppApplication) activity.getApplication();
		}
		_sqldb = _AppApplication._databse.getWritableDatabase();
		HashMap<String, String> _UploadData = getUploadData();
		// getUploadData puts "JSONDATA" on every path, with "{}" when no rows were read or the
		// read failed.
		String jsonInputString = _UploadData.get("JSONDATA").toString();
		if(jsonInputString.equalsIgnoreCase("{}")) {
			_AppApplication._TASK_FINISH_FLAG_NAA13 = true;
			new Ws_naa14data(_context, _activity, DataExchangeActivity.class);
		}else {

			// The upload URL is built from the protocol, host and context path held on the
			// application object.
			String uploadurl = _AppApplication._DEF_SERVER_PROTOCOL + _AppApplication._HTTP_IP + _AppApplication._DEF_CONTEXT_PATH + "/api/uploadNAA13Data";
			OkHttpClient client = NetWorkOkhttp.getUnsafeOkHttpClient(_AppApplication._DEF_SERVER_PROTOCOL);
			RequestBody body = RequestBody.create(jsonInputString, MediaType.get("application/json; charset=utf-8"));
			Request request = new Request.Builder().post(body).url(uploadurl).build();
			progressBar = new ProgressDialog(_activity);
			progressBar.setMessage("照片上傳中...");
			progressBar.setCancelable(false);
			progressBar.show();
			// OkHttp runs these callbacks off the UI thread, which is why the toasts and the next
			// upload step go through runOnUiThread.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if ((!_activity.isFinishing()) && progressBar != null && progressBar.isShowing()) {
						progressBar.dismiss();
					}
					_activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
				}
				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					String jsonData = response.body().string();
					try {
						JSONObject Jobject = new JSONObject(jsonData);
						String code = Jobject.optString("code");
						/* 其他代碼: 顯示伺服器訊息並結束上傳, 資料保留待上傳 */
						if (!code.equalsIgnoreCase("0") && !code.equalsIgnoreCase("2")) throw new IOException(Jobject.optString("msg"));
						// getString throws when ID is absent, which also ends in the error toast.
						String ID = Jobject.getString("ID");
						// Code 2 marks the returned ID 'A', code 0 marks it 'Y'. Both take it out
						// of the 'N' queue, so the next batch moves on.
						if (code.equalsIgnoreCase("0") == false) {
							if (code.equalsIgnoreCase("2"))
								updateULMK(ID, "A");
						}
						if (code.equalsIgnoreCase("0")) {
							updateULMK(ID, "Y");
						}
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// For example, CNT=3 gives false and starts another batch.
									// CNT=0, or a failed count query, gives true and hands over to
									// NAA14.
									if(checkNotUploadDataCount()) {
										_AppApplication._TASK_FINISH_FLAG_NAA13 = true;
										new Ws_naa14data(_context, _activity,DataExchangeActivity.class);
									}else {
										_AppApplication._TASK_FINISH_FLAG_NAA13 = false;
										new Ws_naa13data(_context, _activity,DataExchangeActivity.class);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}catch (Exception e) {
						_activity.runOnUiThread(() -> RxToast.error("上傳失敗: " + e.getMessage(), Toast.LENGTH_SHORT));
					}finally {
						if (progressBar != null) {
							progressBar.dismiss();
						}
					}
				}
			});
		}
	}
	/** 取得待上傳的照片資料 (JSON) **/
	private HashMap<String, String> getUploadData() {
		HashMap<String, String> _row_data = new HashMap<String, String>();
		Cursor cursor = null;
		boolean _rowDone = false;
		int loop = 0;
		byte[] _idBlob = null;
		byte[] _photoData = null;
		String _storageDir = ""; /* 檔案資料夾 */
		String _fileName = "";  /* 檔案名稱 */
		String _dbTableName = "TXD000NAA13";
		String sql = "";
		String _fieldValue = "";
		String _ID = "";
		try {
			// ORDER BY ID with LIMIT takes at most _UPLOAD_LIMIT_COUNT_PHOTO of the pending rows,
			// lowest IDs first.
			sql = "SELECT * FROM " + _dbTableName + " WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' " + " AND TXEMP='" + _AppApplication._LOGIN_EMPID + "' " + " AND ULMK='N' ORDER BY ID " + " LIMIT " + _AppApplication._UPLOAD_LIMIT_COUNT_PHOTO;
			StringBuffer contents = new StringBuffer();
			cursor = _AppApplication._databse.getCursorBySql(sql);
			while (cursor.moveToNext()) {
				_rowDone = false;
				_ID = "";
				try {
					_idBlob = cursor.getBlob(cursor.getColumnIndex("ID"));
					if (_idBlob != null) {
						_ID = new String(cursor.getBlob(cursor.getColumnIndex("ID")), "UTF8").trim();
					} else {
						_ID = "";
					}
					StringBuffer newDataString = new StringBuffer();
					String[] columnnames = cursor.getColumnNames();
					for (loop = 0; loop < columnnames.length; loop++) {
						try {
							// Every column is read as a blob, decoded as UTF-8 and trimmed. A null
							// becomes "".
							if (cursor.getBlob(cursor.getColumnIndex(columnnames[loop])) == null) {
								_fieldValue = "";
							} else {
								_fieldValue = new String(cursor.getBlob(cursor.getColumnIndex(columnnames[loop])), "UTF8").trim();
							}
							// quote escapes quotes, backslashes and control characters and adds
							// the surrounding quotes, so the field is a valid JSON string.
							_fieldValue = JSONObject.quote(_fieldValue);
							newDataString.append("\"" + columnnames[loop] + "\" : " + _fieldValue + ", ");
						} catch (Exception e) {
							// A column that cannot be read is still sent, as an empty string, so
							// the object keeps every key.
							newDataString.append("\"" + columnnames[loop] + "\" : " + "\"\", ");
						}
					}
					/* Photo file */
					try {
						_fileName = cursor.getBlob(cursor.getColumnIndex("ACGPEENM")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("ACGPEENM")), "UTF8").trim();
						_storageDir = cursor.getBlob(cursor.getColumnIndex("ACGPEEPATH")) == null ? "" : new String(cursor.getBlob(cursor.getColumnIndex("ACGPEEPATH")), "UTF8").trim();
						// The photo is read from the stored folder and file name. When image
						// encryption is on, it is decrypted before Base64 encoding.
						_photoData = RxFileTool.readFile2Bytes(_storageDir + "/" + _fileName);
						if (_AppApplication._IMAGES_DES3_ENCRYPT) {
							_photoData = DES3Utils.decryptMode(_photoData);
						}
						_fieldValue = RxEncodeTool.base64Encode2String(_photoData);

					} catch (Exception e) {
						// A missing or unreadable photo sends an empty BASE64CODE. Because
						// _rowDone is still set in the finally, such a row is not marked 'A'.
						_fieldValue = "";
					} finally {
						newDataString.append("\"BASE64CODE\" : " + "\"" + _fieldValue + "\", ");
						_rowDone = true;
					}
					/* Add Auth info */
					newDataString.append("\"CHECKVNDNO\" : " + JSONObject.quote(_AppApplication._LOGIN_VNDNO) + ", ");
					newDataString.append("\"CHECKEMPID\" : " + JSONObject.quote(_AppApplication._LOGIN_EMPID) + ", ");
					newDataString.append("\"TOKEN\" : " + JSONObject.quote(_AppApplication._LOGIN_TOKEN) + ", ");
					/* Append this row's JSON object */
					contents.append("{");
					// This drops the trailing ", ". For example, "\"ID\" : \"7\", " becomes
					// "\"ID\" : \"7\"" before the closing brace.
					contents.append(newDataString.toString().substring(0, newDataString.toString().length() - 2));
					contents.append("}, ");
				} catch (Exception e) {
					/* 此筆資料異常, 略過並繼續下一筆 */
					_rowDone = false;
				} finally {
					// A row is marked 'A' only when an exception escapes before the photo step
					// sets _rowDone, so a broken row cannot block later batches.
					if (!_rowDone) {
						updateULMK(_ID,"A");  /* 標記為異常資料 */
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			if (contents.length() == 0) {
				_AppApplication._TASK_FINISH_FLAG_NAA13 = true;
				_row_data.put("JSONDATA", "{}");
			} else {
				// Row objects are joined by ", ", and the last separator is cut off here as well.
				_row_data.put("JSONDATA", contents.toString().substring(0, contents.toString().length() - 2));
			}
			return _row_data;
		} catch (Exception e) {
			// Any query failure returns "{}", so the constructor treats it as nothing to upload
			// and moves to NAA14.
			_row_data.put("JSONDATA", "{}");
			return _row_data;
		}
	}
	/**
	 * Sets the mark and stamps ULDAT with Utils.getDate() through bound parameters. A failed
	 * update is swallowed, leaving the row unchanged.
	 */
	private void updateULMK(String ID, String ULMK) {
		String update_sql = "UPDATE TXD000NAA13 SET ULMK=? , ULDAT=? WHERE ID=? ";
		try {
			_sqldb.execSQL(update_sql, new Object[] { ULMK, Utils.getDate(), ID });
		} catch (Exception e) {
		}
	}
	public boolean checkNotUploadDataCount() {
		// The result starts true, so an empty cursor or a thrown read counts as nothing left to
		// upload.
		boolean result = true;
		Cursor cursor = null;
		int _count = 0;
		String _dbTableName = "TXD000NAA13";
		String sql = "";
		try {
			sql = "SELECT COUNT(*) " + " AS CNT FROM " + _dbTableName + " WHERE VNDNO='" + _AppApplication._LOGIN_VNDNO + "' " + " AND TXEMP='" + _AppApplication._LOGIN_EMPID + "' " + " AND ULMK='N' ";
			cursor = _AppApplication._databse.getCursorBySql(sql);
			while (cursor.moveToNext()) {
				try {
					// COUNT(*) yields a single row, so the loop sets result once: true for zero,
					// false otherwise.
					_count = cursor.getInt(cursor.getColumnIndex("CNT"));
					if (_count == 0) {
						result = true;
					} else {
						result = false;
					}
				} catch (Exception e) {
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return result;
		} catch (Exception e) {
			return result;
		}
	}
}
