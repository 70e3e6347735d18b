package com.taltavia.mosvnd.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * This Class is a class for database.
 */
public class DBInit extends SQLiteOpenHelper
{
	
	public DBInit(Context context)
	{
		// Raising DATABASE_VERSION triggers onUpgrade, which does nothing here.
		super(context, AppApplication.DATABASE_NAME, null, AppApplication.DATABASE_VERSION);
	}
	
	/**
	 * Called when a database is accessed but has not been created before.
	 * @param db SQLiteDatabase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Creates no tables. Tables are added later through createTable.
		Log.d("onCreate()", "onCreate()");
	}
	
	/**
	 * Called when a database's old version is not same new version.
	 * @param db SQLiteDatabase.
	 * @param oldversion Old version of a DataBase.
	 * @param newversion New version of a DataBase.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion)
	{
		
	}
	
	/**
	 * Returns false instead of throwing when the SQL fails.
	 */
	public boolean createTable(String i_createsql)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(i_createsql);
			return true;
		} catch (Exception e)
		{
			Log.e("DBInit", "createTable error! msg=" + e.toString());
		}
		return false;
	}
	
	/**
	 * getCursorBySql
	 */
	public Cursor getCursorBySql(String i_sql)
	{
		// Returns null if the query fails. The caller must close a returned cursor.
		Cursor _Cursor = null;
		try
		{
			_Cursor = this.getReadableDatabase().rawQuery(i_sql, null);
			return _Cursor;
		} catch (Exception e)
		{
			Log.e(this.getClass().getName() + "_getCursorBySql", e.toString());
		}
		return _Cursor;
	}
	
	public ArrayList getData2ArrayListBySql(String i_sql)
	{
		ArrayList data = new ArrayList();
		Cursor _Cursor = this.getReadableDatabase().rawQuery(i_sql, null);
		// Values from all rows go into one flat list, row by row, a NULL as "" and text trimmed as
		// the app's other readers do (which drops the NUL that getBlob keeps at the end of text).
		// An error in any other column drops the rest of that row.
		try
		{
			while (_Cursor.moveToNext())
			{
				try
				{
					// 循环读取每列对应的数据
					for (int i = 0; i < _Cursor.getColumnCount(); i++)
					{
						data.add(_Cursor.isNull(i) ? "" : new String(_Cursor.getBlob(i), "UTF8").trim());
					}
				} catch (Exception e)
				{
				}
			}
		} finally
		{
			_Cursor.close();
		}
		return data;
	}
}
