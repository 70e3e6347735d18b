/*
 * Sets up the app on first run. The constructor asks DBManager whether the app database exists. If
 * it does not, it sets the system flag to "INIT", copies the bundled assets database into app
 * data, then calls addShortcut. Any exception is logged, and psDialog is dismissed if it was set.
 * hasShortcut looks for a launcher favorite whose title matches the given name.
 */
package com.taltavia.mosvnd.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

@SuppressWarnings("deprecation")
public class AppInitSetting
{
	private Context _context = null;
	private AppApplication _AppApplication;

	private String systemflag;
	private Dialog loginDialog;
	public ProgressDialog psDialog;

	private String currentPSDAT = "";
	private String currentPSTM = "";

	public AppInitSetting(Context i_context, AppApplication _AppApplication)
	{
		_context = i_context;
		this._AppApplication = _AppApplication;
		/*************************************************************************/
		/*检查是否存在数据库，不存在运行初始化操作*/
		try
		{
			DBManager _DBManager = new DBManager(_context);
			Boolean dataBaseExist = _DBManager.isDataBaseExist();
			if (dataBaseExist == false)
			{
				systemflag = "INIT";
				runInit();
				addShortcut();
			}

		} catch (Exception e)
		{
			// psDialog is public and only ever dismissed here, so a caller may have shown it
			// before this failure.
			if (psDialog != null)
			{
				psDialog.dismiss();
			}
			Log.e(this.getClass().getName(), e.toString());
		}
	}

	/*************************************************************************/
	/* (non-Javadoc)
	 * 初始化app必要操作 
	 */
	private void runInit()
	{
		// Copy errors are logged and swallowed rather than rethrown, so the constructor still goes
		// on to call addShortcut.
		try
		{
			DBManager _DBManager = new DBManager(_context);
			_DBManager.copyAssetsDatabaseToData();
		} catch (Exception e)
		{
			Log.e(this.getClass().getName(), "222=" + e.toString());
		}
	}

	/*************************************************************************/
	private void addShortcut()
	{
	}

	@SuppressWarnings("unused")
	private static boolean hasShortcut(Context i_context, String shortcutName)
	{
		String AUTHORITY;
		// Picks the launcher provider URI by SDK level: the launcher settings authority below
		// Froyo, launcher2 from Froyo up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			AUTHORITY = "content://com.android.launcher.settings/favorites?notify=true";
		} else
		{
			AUTHORITY = "content://com.android.launcher2.settings/favorites?notify=true";
		}

		Cursor c = null;
		try
		{
			Uri CONTENT_URI = Uri.parse(AUTHORITY);
			c = i_context.getContentResolver().query(CONTENT_URI, null, "title=?", new String[] { shortcutName }, null);
			// Any row whose title equals shortcutName counts as present; a null cursor, no rows or
			// any exception yields false.
			if (c != null && c.moveToFirst())
			{
				c.close();
				return true;
			}
		} catch (Exception e)
		{
		}
		return false;
	}

}
