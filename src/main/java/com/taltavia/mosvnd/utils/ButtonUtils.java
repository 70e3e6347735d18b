/*
 * Rejects clicks within i_sec seconds of the last accepted one, sharing one static timestamp
 * app-wide.
 */
package com.taltavia.mosvnd.utils;

public class ButtonUtils
{
	private static long lastClickTime;

	public static boolean isFastDoubleClick(int i_sec)
	{
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0L < timeD && timeD < i_sec * 1000)
			return true;
		lastClickTime = time;
		return false;
	}
}
