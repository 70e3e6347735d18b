/*
 * Finds and deletes images in the device's external MediaStore image collection: the newest one,
 * the newest whose file is zero bytes long, or the newest whose display name matches. Each delete
 * method queries the collection in DATE_TAKEN descending order, picks one row, builds its content
 * Uri from _ID and hands it to deletePhoto. deletePhoto reads the file path through
 * getRealImagePath, removes the MediaStore row, then removes the file. findZeroBytePhotos only
 * lists the paths of zero-length images and deletes nothing.
 */
package com.taltavia.mosvnd.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUtils {

    /**
     * Deletes at most one image, the first row in DATE_TAKEN descending order whose file length is
     * 0. File.length also gives 0 for a file that does not exist, so an entry whose file is gone
     * counts too. Example: rows with lengths 120, 0, 0 delete only the second row, then the loop
     * stops.
     */
    public static void deleteLastZeroBytePhoto(Context context){
        String[] projection = new String[]{  //얻고자 하는 결과 데이터집합(cursor) 컬럼명지정
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media._ID
        };

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";               //찍는시간을 기준으로 최신 사진부터 맨앞에 위치

        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        if (c != null) {
            if (c.moveToFirst()) {  //첫번째 사진 존재
                do {
                    // Any exception on a row, such as from a null DATA path, is swallowed and the
                    // scan moves on to the next row.
                    try {
                        long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
                        Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                        String data = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        File imgFile = new File(data);
                        long size = imgFile.length();
                        if(size==0){
                            deletePhoto(context, deleteUri);
                            break; // 첫번째 사진만 삭제
                        }
                    }catch (Exception e){
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Deletes the newest image whose DISPLAY_NAME equals fName, ignoring case, so "IMG_1.JPG"
     * matches "img_1.jpg". A null fName never matches, and only the first match is deleted even
     * when several rows share the name.
     */
    public static void deletePhotoByName(Context context, String fName) {
        Uri tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";               //찍는시간을 기준으로 최신 사진부터 맨앞에 위치
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media._ID
        };

        Cursor c = context.getContentResolver().query(tableUri, projection, null, null, sortOrder);
        if (c != null) {
            if (c.moveToFirst()) {  //첫번째 사진 존재
                do {
                    try {
                        String displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                        long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
                        Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        // A null displayName throws here, and the catch skips that row.
                        if (displayName.equalsIgnoreCase(fName)) {
                            deletePhoto(context, deleteUri);
                            break; // 첫번째 사진만 삭제
                        }
                    }catch (Exception e){
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Deletes the first row in DATE_TAKEN descending order with no size or name check. With a null
     * projection all columns are returned, and with no try block any exception from reading the
     * row or deleting it reaches the caller.
     */
    public static void deleteLastPhoto(Context context) {
        Uri tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";               //찍는시간을 기준으로 최신 사진부터 맨앞에 위치

        Cursor c = context.getContentResolver().query(tableUri, null, null, null, sortOrder);
        if (c != null) {
            if (c.moveToFirst()) {  //첫번째 사진 존재
                long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                deletePhoto(context, deleteUri); // 첫번째 사진만 삭제
            }
            c.close();
        }
    }

    /**
     * Reads the path getRealImagePath gives for deleteUri, removes the MediaStore row, then the
     * file at that path, if that file exists.
     */
    private static void deletePhoto(Context context, Uri deleteUri) {
        // The path must be read before the row is deleted, because afterwards the query on
        // deleteUri finds no row and getRealImagePath would return null.
        String deleteFilePath = getRealImagePath(context, deleteUri);
        context.getContentResolver().delete(deleteUri, null, null);
        //File삭제(갤러리에는 사라졌지만 실제 파일은 존재)
        if (deleteFilePath != null) {
            File delFile = new File(deleteFilePath);
            if (delFile.exists()) {
                delFile.delete();
            }
        }
    }


    /**
     * Returns the DATA column of the first row for contentUri, or null when the query gives no
     * cursor or no rows; the column value itself may also be null.
     */
    private static String getRealImagePath(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Returns the DATA paths of all images whose file length is 0, missing files included, in
     * query order. The list is empty if none match. Rows are not wrapped in try, so an exception
     * on any row leaves this method, after the cursor is closed.
     */
    public static List<String> findZeroBytePhotos(Context context) {
        List<String> zeroBytePhotos = new ArrayList<>();
        Uri tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA
        };

        Cursor c = context.getContentResolver().query(tableUri, projection, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String photoPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        File photoFile = new File(photoPath);
                        if (photoFile.length() == 0) {
                            zeroBytePhotos.add(photoPath);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return zeroBytePhotos;
    }


}
