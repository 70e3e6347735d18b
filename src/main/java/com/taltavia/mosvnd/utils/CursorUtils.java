/*
 * Reads one cursor column as a trimmed string and never returns null: a null cursor, an unknown
 * column, SQL NULL and unknown types all give an empty string.
 */
package com.taltavia.mosvnd.utils;

import android.database.Cursor;

import java.nio.charset.StandardCharsets;

public final class CursorUtils
{
	private CursorUtils()
	{
	}

	/*************************************************************************/
	/* (non-Javadoc)
	 * 从cursor中获取字符串
	 * @param c cursor
	 * @param columnName 字段名称
	 * @return 
	 */
	public static String getUtf8StringOrEmpty(Cursor c, String columnName)
	{
		if (c == null || columnName == null)
		{
			return "";
		}

		// getColumnIndex returns -1 for an unknown name, which is mapped to "" here instead of
		// being passed on to getType.
		int idx = c.getColumnIndex(columnName);
		if (idx == -1)
		{
			return "";
		}

		return getUtf8StringOrEmpty(c, idx);
	}

	/*************************************************************************/
	/* (non-Javadoc) 
	 * 从cursor中获取字符串
	 * @param c cursor
	 * @param idx 字段位置
	 * @return
	 */
	public static String getUtf8StringOrEmpty(Cursor c, int idx)
	{
		if (c == null || idx < 0)
		{
			return "";
		}

		if (c.isNull(idx))
		{
			return "";
		}

		int type = c.getType(idx);
		switch (type)
		{
		case Cursor.FIELD_TYPE_STRING:
			return safeTrim(c.getString(idx));

		case Cursor.FIELD_TYPE_INTEGER:
			// Numbers go through String.valueOf without trimming, so INTEGER 5 gives "5" and FLOAT
			// 2.5 gives "2.5".
			return String.valueOf(c.getLong(idx));

		case Cursor.FIELD_TYPE_FLOAT:
			return String.valueOf(c.getDouble(idx));

		case Cursor.FIELD_TYPE_BLOB:
		{
			byte[] blob = c.getBlob(idx);
			// Blob bytes are decoded as UTF-8 and then trimmed like text.
			return blob != null ? safeTrim(new String(blob, StandardCharsets.UTF_8)) : "";
		}

		case Cursor.FIELD_TYPE_NULL:
		default:
			return "";
		}
	}

	private static String safeTrim(String s)
	{
		return s == null ? "" : s.trim();
	}
}
