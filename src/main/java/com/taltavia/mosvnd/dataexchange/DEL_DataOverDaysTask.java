/*
 * Removes old uploaded records, and the photo files they point to, from the local SQLite database
 * on a background thread. It turns the retention day count from the shared AppApplication into a
 * yyyyMMdd cutoff and deletes rows whose ULDAT is before that cutoff and whose ULMK is 'Y'. Three
 * tables are plain deletes. For the three photo tables, it first walks the matching rows to delete
 * each photo and its thumbnail, because the file path is built from values in those rows. Each
 * step has its own try, so a failure in one table does not stop later tables, and a VACUUM runs at
 * the end.
 */
package com.taltavia.mosvnd.dataexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.taltavia.mosvnd.utils.AppApplication;
import com.tamsiree.rxkit.RxFileTool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DEL_DataOverDaysTask extends AsyncTask<Void, Void, String> {

    /**
     * Shared application object that supplies the database helper, photo root folder, thumbnail
     * prefix and retention day count; the constructor sets it from the activity's application.
     */
    public AppApplication _AppApplication;
    private Activity mActivity;
    private Context mContext;
    private ProgressDialog progressBar;
    private boolean _showNenworkError = false;
    private SharedPreferences prefs;
    private String errMsg = "";


    /**
     * The activity must not be null, because its getApplication() is read here to reach the shared
     * state.
     */
    public DEL_DataOverDaysTask(Context context, Activity activity, boolean showNenworkError) {
        this.mContext = context;
        this.mActivity = activity;
        this._showNenworkError = showNenworkError;

        if (this._AppApplication == null) {
            this._AppApplication = ((AppApplication) activity.getApplication());
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the worker thread and returns "OK" when it finishes; errors are absorbed by the try
     * blocks instead of being reported.
     */
    protected String doInBackground(Void[] params) {
		try {
            Calendar calendar = Calendar.getInstance();
            // _DELDATADAYS is a string parsed as a day count and negated to move the calendar
            // back; "30" puts the cutoff 30 days before today. A non-numeric value throws, the
            // outer catch takes it, and nothing is deleted.
            calendar.add(Calendar.DATE, Integer.parseInt(_AppApplication._DELDATADAYS) * -1);
            Date date = calendar.getTime();
            // yyyyMMdd is fixed width and zero padded, so comparing it as a string against ULDAT
            // follows date order. Rows dated exactly on the cutoff day are kept because the test
            // is a strict "<". Locale.US keeps the digits ASCII, as in the stored dates.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String deldate = simpleDateFormat.format(date);

            // All DELETE and VACUUM statements go through this writable handle, while row reads
            // use getCursorBySql on the same helper.
            SQLiteDatabase mDB = _AppApplication._databse.getWritableDatabase();

            //MAA2 MAA4
            String sql = "";
			try {
				// These three tables have no files attached, so their old rows are simply deleted
				// with the same cutoff and ULMK test.
				sql = "DELETE FROM TXD000MAA21 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				mDB.execSQL(sql);
			} catch (Exception e) {
			}
			try {
				sql = "DELETE FROM TXD000MAA43 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				mDB.execSQL(sql);
			} catch (Exception e) {
			}
			try {
				sql = "DELETE FROM TXD000MAA42 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				mDB.execSQL(sql);
			} catch (Exception e) {
			}
			//MAA5 MAA5照片
			try {
				Cursor maa5_cursor;
				// Selects exactly the rows that the DELETE below removes, so their photos can be
				// deleted while the path values can still be read.
				sql = "SELECT * FROM TXD000MAA52 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				maa5_cursor = _AppApplication._databse.getCursorBySql(sql);
				while (maa5_cursor.moveToNext()) {
				    String CO = "";
				    String RVSNO = "";
				    String ACGPEENM ="";

                    // Each path part is read as a blob, decoded as UTF-8 and trimmed; a null
                    // column becomes an empty string so the path can still be built.
                    if (maa5_cursor.getBlob(maa5_cursor.getColumnIndex("CO")) == null) {
                    	CO = "";
                    } else {
                    	CO = new String(maa5_cursor.getBlob(maa5_cursor.getColumnIndex("CO")), "UTF8").trim();
                    }
                    if (maa5_cursor.getBlob(maa5_cursor.getColumnIndex("RVSNO")) == null) {
                    	RVSNO = "";
                    } else {
                    	RVSNO = new String(maa5_cursor.getBlob(maa5_cursor.getColumnIndex("RVSNO")), "UTF8").trim();
                    }
                    if (maa5_cursor.getBlob(maa5_cursor.getColumnIndex("ACGPEENM")) == null) {
                    	ACGPEENM = "";
                    } else {
                    	ACGPEENM = new String(maa5_cursor.getBlob(maa5_cursor.getColumnIndex("ACGPEENM")), "UTF8").trim();
                    }
                  //刪除照片與縮圖
                    try {
	                    // The photo lives at PHOTO_PATH/MAA5/CO_RVSNO/ACGPEENM; CO "A1", RVSNO
	                    // "R9" and ACGPEENM "p.jpg" give PHOTO_PATH/MAA5/A1_R9/p.jpg.
	                    String path = new StringBuilder()
	                    		.append(_AppApplication._PHOTO_PATH)
	                    		.append("/MAA5/")
	                    		.append(CO)
	                    		.append("_")
	                    		.append(RVSNO)
	                    		.append("/")
	                    		.append(ACGPEENM)
	                    		.toString();
	                    // isFile only matches regular files. If ACGPEENM is empty, the path names
	                    // the folder itself, and nothing is deleted.
	                    if ((RxFileTool.isFile(path))) {
	                    	RxFileTool.deleteFile(path);
	                    }
	                    // The thumbnail sits in the same folder, named with the thumbnail prefix,
	                    // an underscore, and the photo name.
	                    path = _AppApplication._PHOTO_PATH + "/MAA5/" + CO + "_" + RVSNO + "/" + _AppApplication._IMAGES_THUMBNAIL_NAME + "_" + ACGPEENM ;
	                    if ((RxFileTool.isFile(path))) {
	                    	RxFileTool.deleteFile(path);
	                    }
                    } catch (Exception e) {}
                } 
				if (maa5_cursor != null) { 
					maa5_cursor.close(); 
				}
            } catch (Exception e) {}
			try {
				// Runs after the file walk, and also when that walk failed, so rows can be removed
				// even if some of their files remain.
				sql = "DELETE FROM TXD000MAA52 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				mDB.execSQL(sql);
            } catch (Exception e) {}

			
			
			//MAA6 MAA6照片
			try {
				Cursor maa6_cursor;
				// Same file-then-row cleanup as the MAA5 block, but under the MAA6 folder of the
				// photo root.
				sql = "SELECT * FROM TXD000MAA62 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				maa6_cursor = _AppApplication._databse.getCursorBySql(sql);
				while (maa6_cursor.moveToNext()) {
				    String CO = "";
				    String RVSNO = "";
				    String ACGPEENM ="";

                    if (maa6_cursor.getBlob(maa6_cursor.getColumnIndex("CO")) == null) {
                    	CO = "";
                    } else {
                    	CO = new String(maa6_cursor.getBlob(maa6_cursor.getColumnIndex("CO")), "UTF8").trim();
                    }
                    if (maa6_cursor.getBlob(maa6_cursor.getColumnIndex("RVSNO")) == null) {
                    	RVSNO = "";
                    } else {
                    	RVSNO = new String(maa6_cursor.getBlob(maa6_cursor.getColumnIndex("RVSNO")), "UTF8").trim();
                    }
                    if (maa6_cursor.getBlob(maa6_cursor.getColumnIndex("ACGPEENM")) == null) {
                    	ACGPEENM = "";
                    } else {
                    	ACGPEENM = new String(maa6_cursor.getBlob(maa6_cursor.getColumnIndex("ACGPEENM")), "UTF8").trim();
                    }
                  //刪除照片與縮圖
                    try {
	                    String path = new StringBuilder()
	                    		.append(_AppApplication._PHOTO_PATH)
	                    		.append("/MAA6/")
	                    		.append(CO)
	                    		.append("_")
	                    		.append(RVSNO)
	                    		.append("/")
	                    		.append(ACGPEENM)
	                    		.toString();
	                    if ((RxFileTool.isFile(path))) {
	                    	RxFileTool.deleteFile(path);
	                    }
	                    path = _AppApplication._PHOTO_PATH + "/MAA6/" + CO + "_" + RVSNO + "/" + _AppApplication._IMAGES_THUMBNAIL_NAME + "_" + ACGPEENM ;
	                    if ((RxFileTool.isFile(path))) {
	                    	RxFileTool.deleteFile(path);
	                    }
                    } catch (Exception e) {}
                } 
				if (maa6_cursor != null) { 
					maa6_cursor.close(); 
				}
            } catch (Exception e) {}
			try {
				sql = "DELETE FROM TXD000MAA62 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				mDB.execSQL(sql);
            } catch (Exception e) {}
			
			

			

			//刪除MAA7 照片
			try {
				Cursor maa7_cursor;
				// The MAA7 rows use FTFEMPID instead of RVSNO in the folder name, giving
				// PHOTO_PATH/MAA7/CO_FTFEMPID/ACGPEENM.
				sql = "SELECT * FROM TXD000MAA72 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				maa7_cursor = _AppApplication._databse.getCursorBySql(sql);
				while (maa7_cursor.moveToNext()) {
					String CO ="";
					String FTFEMPID = "";
					String ACGPEENM = "";
					
                    if (maa7_cursor.getBlob(maa7_cursor.getColumnIndex("CO")) == null) {
                    	CO = "";
                    } else {
                    	CO = new String(maa7_cursor.getBlob(maa7_cursor.getColumnIndex("CO")), "UTF8").trim();
                    }
                    if (maa7_cursor.getBlob(maa7_cursor.getColumnIndex("FTFEMPID")) == null) {
                    	FTFEMPID = "";
                    } else {
                    	FTFEMPID = new String(maa7_cursor.getBlob(maa7_cursor.getColumnIndex("FTFEMPID")), "UTF8").trim();
                    }
                    if (maa7_cursor.getBlob(maa7_cursor.getColumnIndex("ACGPEENM")) == null) {
                    	ACGPEENM = "";
                    } else {
                    	ACGPEENM = new String(maa7_cursor.getBlob(maa7_cursor.getColumnIndex("ACGPEENM")), "UTF8").trim();
                    }
                    
                    try {
	                    //刪除照片與縮圖
	                    String path = new StringBuilder()
	                    		.append(_AppApplication._PHOTO_PATH)
	                    		.append("/MAA7/")
	                    		.append(CO)
	                    		.append("_")
	                    		.append(FTFEMPID)
	                    		.append("/")
	                    		.append(ACGPEENM)
	                    		.toString();
	                    if ((RxFileTool.isFile(path))) {
	                    	RxFileTool.deleteFile(path);
	                    }
	                    // Builds the thumbnail path in the same form as the other blocks: the same
	                    // folder, with the thumbnail prefix and an underscore before the photo
	                    // name.
	                    path = new StringBuilder()
	                    		.append(_AppApplication._PHOTO_PATH)
	                    		.append("/MAA7/")
	                    		.append(CO)
	                    		.append("_")
	                    		.append(FTFEMPID)
	                    		.append("/")
	                    		.append(_AppApplication._IMAGES_THUMBNAIL_NAME)
	                    		.append("_")
	                    		.append(ACGPEENM)
	                    		.toString();
	                    if ((RxFileTool.isFile(path))) {
	                    	RxFileTool.deleteFile(path);
	                    }
                    } catch (Exception e) {}
	            }
				
				
				if (maa7_cursor != null) { 
					maa7_cursor.close(); 
				}
		    } catch (Exception e) {
		    }
			//刪除MAA7
			try {
				// As with the other photo tables, these rows are deleted only after their files
				// have been handled.
				sql = "DELETE FROM TXD000MAA72 WHERE ULDAT < '" + deldate + "' AND ULMK='Y' ";
				mDB.execSQL(sql);
	        } catch (Exception e) {}
				 
			
			try {
				// VACUUM rebuilds the database file so the pages freed by the deletes are returned
				// to storage.
				mDB.execSQL("VACUUM");
	        } catch (Exception e) {}
			
		} catch (Exception e) {
        }			
		
        return "OK";
    }

    /**
     * The result is not used, so finishing the purge changes nothing on screen.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
