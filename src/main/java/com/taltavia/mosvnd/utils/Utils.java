/*
 * Static helpers with no shared state: current-time strings in fixed patterns, null-aware string
 * checks, an MD5 hex digest, exact decimal addition, tag stripping and length counting for
 * database columns.
 */
package com.taltavia.mosvnd.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 共用工具:日期格式、字串比較、MD5
 */
public class Utils {

    /**
     * A new SimpleDateFormat is made per call, so no formatter is shared between threads.
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private static String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    //yyyyMMdd
    public static String getDate() {
        return format("yyyyMMdd");
    }

    //yyyy/MM/dd
    public static String getDate2() {
        return format("yyyy/MM/dd");
    }

    //yyyyMMdd HH:mm:ss
    public static String getSYSDate() {
        return format("yyyyMMdd HH:mm:ss");
    }

    //yyyy-MM-dd HH:mm:ss,與伺服器SYSTIME比較
    public static String getSYSDateForCheck() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    //HHmmss,備份檔名用
    public static String getTime() {
        return format("HHmmss");
    }

    //HH:mm:ss
    public static String getTime2() {
        return format("HH:mm:ss");
    }

    //HHmmss
    public static String getTime3() {
        return format("HHmmss");
    }

    //MM/dd
    public static String getMMdd() {
        return format("MM/dd");
    }

    //星期X
    public static String getDateToWeek() {
        // Locale.TAIWAN gives the full weekday in Chinese, such as 星期一.
        return new SimpleDateFormat("EEEE", Locale.TAIWAN).format(new Date());
    }

    public static Date stringToDate(String str, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(str);
    }

    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEqual(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    //密碼MD5,小寫16進位
    public static String doMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which prints as
                // "ff". The 16-byte digest yields 32 lowercase characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static double double_add(double v1, double v2) {
        // BigDecimal.valueOf goes through the shortest decimal string, so 0.1 plus 0.2 returns 0.3
        // rather than 0.30000000000000004.
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    //去除HTML標籤
    public static String replaceHtmlTag(String str) {
        // Removes everything from a < to the next >, so "<b>x</b>" becomes "x"; a lone "<" without
        // a ">" stays.
        return str == null ? "" : str.replaceAll("<[^>]*>", "");
    }

    //資料庫欄位長度:isChar=true以字數計,false以UTF-8位元組計
    public static int lengthForDB(String str, boolean isChar) {
        if (str == null) {
            return 0;
        }
        // For "中a" the char count is 2 and the UTF-8 byte count is 4. A surrogate pair counts as
        // one character.
        return isChar ? str.codePointCount(0, str.length()) : str.getBytes(StandardCharsets.UTF_8).length;
    }
}
