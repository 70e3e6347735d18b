/*
 * Takes over right after a photo is captured: it reads the file named in the application's shared
 * camera bundle, scales it to the configured pixel size with optional rotation, stamps a diagonal
 * text watermark, and writes the full image and a reduced thumbnail, both optionally encrypted
 * with DES3Utils, under the current RVSNO folder. The flag _CAMERA_IS_SUCCESS carries the outcome.
 * saveBitmap sets it first and its failure branches clear it. toPreActivity reads it to decide
 * whether saveData inserts a TXD000NAA13 row before it returns to the camera screen. Most inputs
 * come from fields of the AppApplication instance rather than from an Intent.
 */
package com.taltavia.mosvnd.camera;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.InitActivity;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DBInit;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.utils.PhotoUtils;
import com.taltavia.mosvnd.utils.Utils;
import com.tamsiree.rxkit.RxEncodeTool;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.RxImageTool;
import com.tamsiree.rxkit.RxTool;
import com.tamsiree.rxkit.view.RxToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class TransitionsRvsnoActivity extends AppCompatActivity {
    /**
     * Writable handle opened in onCreate and used by saveData for its insert.
     */
    private SQLiteDatabase _sqldb ;
    private AppApplication _AppApplication ;
    /**
     * Shared camera bundle taken from the application; it supplies DIR_STR and FILENAME, and
     * saveBitmap reads FILENAME from it again for the thumbnail name.
     */
    private Bundle _bundle ;
    private String _FILENAME , dir_str;

    /**
     * Outcome flag, set true at the start of saveBitmap, cleared by failure paths and read by
     * toPreActivity. Because saveBitmap calls toPreActivity itself, the flag must hold its final
     * value before that call.
     */
    private Boolean _CAMERA_IS_SUCCESS = false ;
    /**
     * Rotation read from the captured file; ResizeBitmap applies it only when _CAMERAROTATE is
     * "Y".
     */
    private int _RotateDegree ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transitions);
        // Replaces the process VM policy with one built from a fresh builder.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        if (_AppApplication == null) {
            _AppApplication = ((AppApplication) this.getApplication());
        }

        // The database helper is created only when the application object holds none yet, and it
        // stays on that object.
        if (_AppApplication._databse == null) {
            _AppApplication._databse = new DBInit(this);
        }
        _sqldb = _AppApplication._databse.getWritableDatabase();

        // The bundle comes from the application, not from the launching Intent; a null bundle
        // would throw here before any check.
        _bundle= _AppApplication._CAMERA_BUNDLE;
        dir_str=_bundle.getString("DIR_STR");
        _FILENAME = _bundle.getString("FILENAME") ;

        // Everything below needs the captured file at DIR_STR/FILENAME; otherwise the else branch
        // sends the user back to InitActivity.
        if (RxFileTool.isFile(dir_str+"/"+_FILENAME)) {
            // Read before decoding, because BitmapFactory returns the stored pixels without
            // applying the file's orientation.
            _RotateDegree = RxImageTool.getRotateDegree(dir_str + "/" + _FILENAME);

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(dir_str + "/" + _FILENAME);
            } catch (OutOfMemoryError e) {
                // A photo too large to decode at full size gets the same warning as one too
                // large to scale.
                RxToast.warning("ERR_E1-3:照片檔案過大，請調整相機解析度後，重新拍照!", Toast.LENGTH_LONG);
                toPreActivity();
                return;
            }
            // decodeFile returns null for an unreadable or non-image file; that counts as a failed
            // capture and also sets _CAMERA_STOP_FLAG.
            if (bitmap != null) {
                try {
                    Bitmap resized = ResizeBitmap(bitmap, _AppApplication._CAMERA_PIXEL_WIDTH, _AppApplication._CAMERA_PIXEL_HEIGHT, _RotateDegree);

                    // An identity scale returns the decoded bitmap itself, which is still needed.
                    if (resized != bitmap) {
                        bitmap.recycle();
                    }

                    if (resized != null) {
                        saveBitmap(resized);
                    } else {
                        RxToast.warning("ERR_E1-2:照片檔案過大，請調整相機解析度後，重新拍照!", Toast.LENGTH_LONG);
                        toPreActivity();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // A failure inside saveBitmap must not record a row for the unwritten photo.
                    _CAMERA_IS_SUCCESS = false;
                    RxToast.warning("ERR_E1-3:照片檔案過大，請調整相機解析度後，重新拍照!", Toast.LENGTH_LONG);
                    toPreActivity();
                }
            } else {
                _AppApplication.playErrorSound();
                _AppApplication._CAMERA_STOP_FLAG = true;
                RxToast.warning("ERR_E2-1:照片拍攝失敗，請重新拍照!");
                toPreActivity();
            }
        } else {
            _CAMERA_IS_SUCCESS = false ;
            _AppApplication.playErrorSound();
            RxToast.error("ERR_E2-2:照片拍攝失敗，請檢查解析度!!", Toast.LENGTH_LONG);
            // Navigation errors are swallowed, since the error toast has already been shown.
            try {
                //直接跳回首頁
                Intent intent = new Intent(TransitionsRvsnoActivity.this, InitActivity.class);
                //關閉所有剩餘頁面
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            } catch (Exception e) {

            }

        }
    }

    /**
     * Returns a bitmap scaled toward width x height, or null on any error or lack of memory. The
     * input bitmap is recycled here unless it is returned as it is (identity scale, no rotation).
     */
    public Bitmap ResizeBitmap(Bitmap bitmap, int width, int height, int i_RotateDegree) {
        try {
            // 原图的大小
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // 计算宽高缩放率
            float scaleWidth;
            float scaleHeight;
            // Landscape sources map width to width and height to height: a 4000x3000 source with a
            // 1600x1200 target gives 1600/4000 = 0.4 and 1200/3000 = 0.4, a 1600x1200 bitmap. The
            // two scales are independent, so a source whose aspect ratio differs from the target's
            // is stretched.
            if (bitmapWidth > bitmapHeight) {
                scaleWidth = (float) width / bitmapWidth;
                scaleHeight = (float) height / bitmapHeight;

            } else {
                // For portrait or square sources the target width is matched to the long side and
                // the target height to the short side, so the result keeps the source orientation.
                // For example, a 3000x4000 source with a 1600x1200 target gives 1200/3000 = 0.4
                // and 1600/4000 = 0.4, a 1200x1600 bitmap.
                scaleWidth = (float) height / bitmapWidth;
                scaleHeight = (float) width / bitmapHeight;

            }
            // 缩放图片动作
            Matrix matrix = new Matrix();
            // Scaling comes first and rotation second. createBitmap then shifts the rotated result
            // back to positive coordinates, so a 90-degree turn of a 1600x1200 result gives
            // 1200x1600.
            matrix.postScale(scaleWidth, scaleHeight);

            //開關開啟時，依照片方向強制旋轉一次
            if (_AppApplication._CAMERAROTATE.equalsIgnoreCase("Y")) {
                matrix.postRotate(i_RotateDegree);
            }

            // filter true smooths the scaled pixels. With an identity matrix and an immutable
            // source, createBitmap returns the source object itself, which is why the recycle
            // below is guarded.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
            return resizedBitmap;
        } catch (Exception | OutOfMemoryError ex) {
            // The caller treats the null result as a photo too large to process and shows E1-2.
            Log.d("ResizeBitmap error:", ex.getMessage().toString());
            return null;
        }

    }

    /**
     * Writes the watermarked photo and its thumbnail, then plays the camera sound and calls
     * toPreActivity, which inserts the row if the flag is still true. A failure on the full image
     * clears the flag, while a failure while writing thumbnail bytes only shows a toast. The
     * finally block closes the streams after toPreActivity has already started the camera
     * activity.
     */
    public void saveBitmap(Bitmap rBitmap) {
        // Set before any work so that each later failure only has to clear it.
        _CAMERA_IS_SUCCESS = true;
        FileOutputStream fos_image = null;
        FileOutputStream fos_thumbnail = null;
        try {

            String filePath_phase1 = _AppApplication._PHOTO_PATH+"/NAA1/" ;


            // The folder is _PHOTO_PATH/NAA1/<CO>_<PMFCT>_<RVSNO>; for example CO A, PMFCT B and
            // RVSNO 123 give _PHOTO_PATH/NAA1/A_B_123.
            String filePath_phase2 = _AppApplication._current_RVSNO_CO+"_"
                    +_AppApplication._current_RVSNO_PMFCT
                    +"_"+_AppApplication._current_RVSNO ;

            String filePath=filePath_phase1+filePath_phase2 ;

            File dir = new File(filePath);

            // If mkdirs fails, opening the stream below throws FileNotFoundException, which the
            // outer catch handles.
            if (!dir.exists()) {//判斷檔夾是否存在,不存在就新建
                dir.mkdirs();
            }


            File file_image = new File(dir, _FILENAME);
            // Opening the stream creates or truncates the file at once, before any bytes are
            // ready.
            fos_image = new FileOutputStream(file_image); // 建立 檔案輸出

            Bitmap watermarked = null;
            try {

                // Fields are joined with single spaces: vendor name, vendor number, login name,
                // RVSNO, date and time.
                String watermarkFields=_AppApplication._LOGIN_VNDNM+" "
                        +_AppApplication._LOGIN_VNDNO+" "
                        +_AppApplication._LOGIN_NM+" "
                        +_AppApplication._current_RVSNO+" "
                        +Utils.getDate() +" "
                        +Utils.getTime2() ;

                String md5Str = RxTool.Md5(watermarkFields)  ;
                // The watermark text ends with the first 10 characters of the Base64 form of the
                // MD5 string of watermarkFields, so the stamp carries a digest of its own text.
                String watermarkText=watermarkFields+" "+ RxEncodeTool.base64Encode2String(md5Str.getBytes("UTF-8")).substring(0,10) ;

                // 20-pixel gray text at full opacity over white bands at alpha 50; the result is a
                // new bitmap and rBitmap is left as it was.
                watermarked=addWatermark240716(rBitmap,watermarkText,Color.GRAY, 255,20f,Color.WHITE, 50) ;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The JPEG bytes are what gets encrypted, so the stored file is a plain JPEG only
                // when encryption is off.
                watermarked.compress(Bitmap.CompressFormat.JPEG , 100, baos);
                byte[] temp = baos.toByteArray();
                byte[] endata = null;

                if (_AppApplication._IMAGES_DES3_ENCRYPT) {
                    endata = DES3Utils.encryptMode(temp);
                    fos_image.write(endata);
                } else {
                    fos_image.write(temp);
                }
                fos_image.flush();
                // Updated only after the image bytes were written and flushed.
                _AppApplication._current_FILENAME = _FILENAME;
            } catch (Exception e) {
                // Clearing the flag here keeps toPreActivity from recording a row for this photo.
                _CAMERA_IS_SUCCESS = false ;
                RxToast.error("照片檔案過大，請調整相機解析度後，重新拍照!(E3)"+e.getMessage(), Toast.LENGTH_LONG);

            }

            //縮圖
            try {
                // Same folder and the same FILENAME, prefixed by the configured thumbnail name and
                // an underscore.
                File file_thumbnail = new File(dir,_AppApplication._IMAGES_THUMBNAIL_NAME+"_"+_bundle.getString("FILENAME")) ;

                fos_thumbnail = new FileOutputStream(file_thumbnail);

                byte[] thumbnailEndata = null;

                try {
                    // If the watermark step threw, watermarked is still null; the exception lands in
                    // the inner catch, which only shows a toast, and the success flag was already
                    // cleared.
                    byte[] bytes = RxImageTool.bitmap2Bytes(RxImageTool.compressBySampleSize(watermarked, 10), Bitmap.CompressFormat.JPEG);
                    // Uses the same encryption flag as the full image, so both files of one
                    // capture are stored alike.
                    if (_AppApplication._IMAGES_DES3_ENCRYPT) {
                        thumbnailEndata = DES3Utils.encryptMode(bytes);
                        fos_thumbnail.write(thumbnailEndata);
                    } else {
                        fos_thumbnail.write(bytes);
                    }

                    fos_thumbnail.flush();

                } catch (Exception e) {
                    RxToast.error(e.getMessage());
                }

            } catch (Exception e) {
                // Reached when the thumbnail stream cannot be opened; unlike the inner catch, this
                // clears the flag.
                _CAMERA_IS_SUCCESS = false ;
                RxToast.error("縮圖:"+e.getMessage(), Toast.LENGTH_LONG);
            }


            // Still reached after the inner failures above, since those catches do not rethrow;
            // only a FileNotFoundException on the full image skips it.
            _AppApplication.playCameraSound();

            toPreActivity();
        } catch (FileNotFoundException e) {
            // The photo could not be written: no row, back to the camera.
            _CAMERA_IS_SUCCESS = false ;
            RxToast.error(e.getMessage(), Toast.LENGTH_LONG);
            toPreActivity();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not leave the
            // other open.
            try {
                if (fos_image != null) {
                    fos_image.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos_thumbnail != null) {
                    fos_thumbnail.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Inserts one TXD000NAA13 row for the saved photo. Empty or "*" context values are stored as
     * "*". Any exception, execSQL included, only shows a toast, so navigation goes on without a
     * row.
     */
    public void saveData() {
        try {
            String ss_mtno = "*" ;
            String ss_mtnm = "*"  ;
            String ss_un = "*" ;
            String ss_kdclass = "*" ;
            String ss_kdclassnm = "*" ;

            if (Utils.isEqual(_AppApplication._current_RVSNO_MTNO , "") || Utils.isEqual(_AppApplication._current_RVSNO_MTNO , "*")) {

            } else {
                ss_mtno = _AppApplication._current_RVSNO_MTNO ;
            }

            if (Utils.isEqual(_AppApplication._current_RVSNO_MTNM , "") || Utils.isEqual(_AppApplication._current_RVSNO_MTNM , "*")) {

            } else {
                ss_mtnm = _AppApplication._current_RVSNO_MTNM ;
            }

            if (Utils.isEqual(_AppApplication._current_RVSNO_UN , "") || Utils.isEqual(_AppApplication._current_RVSNO_UN , "*")) {

            } else {
                ss_un = _AppApplication._current_RVSNO_UN ;
            }

            //KDCLASS 参数定義
            if (Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS , "") || Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS , "*")) {

            } else {
                // A known class code takes its name from the three static pairs on AppApplication;
                // an unknown code keeps the name "*". If two constants share a value, the later
                // check wins.
                ss_kdclass = _AppApplication._current_RVSNO_KDCLASS;

                if (Utils.isEqual(ss_kdclass , AppApplication._current_RVSNO_KDCLASS_A )){
                    ss_kdclassnm = AppApplication._current_RVSNO_KDCLASSNM_A ;
                }

                if (Utils.isEqual(ss_kdclass, AppApplication._current_RVSNO_KDCLASS_B )){
                    ss_kdclassnm = AppApplication._current_RVSNO_KDCLASSNM_B ;
                }

                if (Utils.isEqual(ss_kdclass , AppApplication._current_RVSNO_KDCLASS_C )){
                    ss_kdclassnm = AppApplication._current_RVSNO_KDCLASSNM_C ;
                }
            }

            String ss_encryptmk ;
            // Records whether the stored files were encrypted, using the same flag that saveBitmap
            // read.
            if (_AppApplication._IMAGES_DES3_ENCRYPT) {
                ss_encryptmk = "1" ;
            } else {
                ss_encryptmk = "0" ;
            }

            // 25 columns and 25 placeholders; bindArgs must list values in exactly this column
            // order.
            String strSQL1 = "INSERT INTO TXD000NAA13" +
                    " ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM," +
                    " EGM, UN, KDCLASS, KDCLASSNM, ACGPEENM, ACGPEEPATH, COMT, ENCRYPTMK, TAPDAT, " +
                    "VNDNO, ULMK, ULDAT, TXEMP, TXDAT)"+
                    " VALUES ( ?, ?, ?, ?, ?, ?, ?,  " +
                    "?, ? , ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?) " ;


            // EGM, COMT and ULDAT get empty strings and ULMK starts as "N". ACGPEENM and
            // ACGPEEPATH take _FILENAME and the bundle's dir_str. TAPDAT is Utils.getDate(), and
            // TXDAT is getDate2, a space and getTime2.
            Object[] bindArgs = new Object[]{
                    _AppApplication._current_ID,
                    _AppApplication._current_CNTRCO,_AppApplication._current_CNTRNO,
                    _AppApplication._current_CNTRNONM,
                    _AppApplication._current_RVSNO_CO,_AppApplication._current_RVSNO_PMFCT,
                    _AppApplication._current_RVSNO,_AppApplication._current_RVSNO_EQNO,
                    _AppApplication._current_RVSNO_EQNM,ss_mtno,ss_mtnm,"",
                    ss_un,ss_kdclass,ss_kdclassnm,_FILENAME,dir_str,"",
                    ss_encryptmk,Utils.getDate(),_AppApplication._LOGIN_VNDNO,"N","",
                    _AppApplication._LOGIN_EMPID, (Utils.getDate2()+" "+Utils.getTime2())
            };

            // Values are bound rather than joined into the SQL text, so quotes in names cannot
            // break the statement.
            _sqldb.execSQL(strSQL1, bindArgs);

        } catch (Exception e) {
            RxToast.error("存檔失敗!!(saveData)") ;
        }
    }

    /**
     * 照完相片 关闭窗口 返回相机界面
     */
    public void toPreActivity() {
        // Errors from the cleanup are ignored so that navigation still happens.
        try {
            //防止相機出錯，或異常，意外生成0 byte 照片
            PhotoUtils.deleteLastZeroBytePhoto(this);
        } catch (Exception ee) {

        }

        // Failure paths clear the flag before they call this method, so they insert nothing.
        if (_CAMERA_IS_SUCCESS) {
            saveData();
        }

        try {
            // If checkCurrentSysTime returns false, nothing follows: there is no navigation and
            // this activity stays open.
            if (_AppApplication.checkCurrentSysTime()) {
                // Set whenever the time check passes, failure paths included.
                _AppApplication._IS_SHOW_CAMERA_SUCCESS = true;

                Intent intent = new Intent(TransitionsRvsnoActivity.this, CustomRvsnoCameraActivity.class);
                // CLEAR_TOP returns to an existing camera activity on the back stack and finishes
                // the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            }
        } catch (Exception e) {
            RxToast.error("拍照失敗!!");
        }
    }

    /**
     * Returns a new bitmap the size of bmp with three copies of markstr, each on a background band
     * and tilted along the image diagonal. setAlpha runs after setColor, so alpha and bgalpha (0
     * to 255) replace the alpha of color and bgcolor.
     */
    private Bitmap addWatermark240716(Bitmap bmp, String markstr, int color, int alpha, float size, int bgcolor, int bgalpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap watermarkbitmap = Bitmap.createBitmap(width, height, bmp.getConfig());

        Canvas canvas = new Canvas(watermarkbitmap);
        canvas.drawBitmap(bmp, 0, 0, null);

        // 设置水印的画笔
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setAlpha(alpha);
        textPaint.setTextSize(size);
        textPaint.setStyle(Paint.Style.FILL);

        // 分割换行文本
        String[] lines = markstr.split("\n");

        // 计算总文本宽度和高度
        float totalTextHeight = size * lines.length + (lines.length - 1) * 5; // 加上行间距

        float totalTextWidth = 0;
        for (String line : lines) {
            float lineWidth = textPaint.measureText(line);
            if (lineWidth > totalTextWidth) {
                totalTextWidth = lineWidth;
            }
        }

        // 设置背景的画笔
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(bgcolor);  // 设置背景颜色
        backgroundPaint.setAlpha(bgalpha);   // 设置透明度
        backgroundPaint.setStyle(Paint.Style.FILL);

        // 绘制多个文本水印
        boolean isLandscape = width > height; // 判断是否为横屏
        // atan(height/width) is the slope of the diagonal, so rotating by minus that angle makes
        // the text rise along it: 1600x1200 gives about 36.87 degrees and 1200x1600 about 53.13.
        float angle = (float) Math.toDegrees(Math.atan((double) height / width)); // 自动计算斜角度

        float padding = 10;

        // 绘制左上角文本水印
        canvas.save();
        // In landscape the three blocks sit at 20%, 50% and 80% of the width on the middle row. In
        // portrait they are centred across at 75%, 50% and 25% of the height, and each block turns
        // about its own centre.
        float x1 = isLandscape ? width * 0.2f - totalTextWidth / 2 : width * 0.5f - totalTextWidth / 2;
        float y1 = isLandscape ? height * 0.5f - totalTextHeight / 2 : height * 0.75f - totalTextHeight / 2;
        canvas.rotate(-angle, x1 + totalTextWidth / 2, y1 + totalTextHeight / 2);

        // 绘制背景
        canvas.drawRect(x1 - padding, y1 - size, x1 + totalTextWidth + padding, y1 + totalTextHeight, backgroundPaint);

        // 绘制文本
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x1, y1 + i * (size + 10), textPaint); // 加上行间距
        }
        // restore drops this block's rotation before the next block sets its own.
        canvas.restore();

        // 绘制右下角文本水印
        canvas.save();
        float x2 = isLandscape ? width * 0.8f - totalTextWidth / 2 : width * 0.5f - totalTextWidth / 2;
        float y2 = isLandscape ? height * 0.5f - totalTextHeight / 2 : height * 0.25f - totalTextHeight / 2;
        canvas.rotate(-angle, x2 + totalTextWidth / 2, y2 + totalTextHeight / 2);

        // 绘制背景
        canvas.drawRect(x2 - padding, y2 - size, x2 + totalTextWidth + padding, y2 + totalTextHeight, backgroundPaint);

        // 绘制文本
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x2, y2 + i * (size + 10), textPaint); // 加上行间距
        }
        canvas.restore();

        // 绘制中间文本水印
        canvas.save();
        // The centre block lands in the same place for both orientations.
        float x3 = width / 2f - totalTextWidth / 2; // 水印起点的x坐标，居中
        float y3 = height / 2f - totalTextHeight / 2; // 水印起点的y坐标，居中
        canvas.rotate(-angle, x3 + totalTextWidth / 2, y3 + totalTextHeight / 2);

        // 绘制背景
        canvas.drawRect(x3 - padding, y3 - size, x3 + totalTextWidth + padding, y3 + totalTextHeight, backgroundPaint);

        // 绘制文本
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x3, y3 + i * (size + 10), textPaint); // 加上行间距
        }
        canvas.restore();

        return watermarkbitmap;
    }


    /**
     * Draws markstr twice in red at alpha 100, size 30, with no background. In landscape the
     * copies sit at 25% and 75% of the width on the middle row; in portrait they are centred at
     * 75% and 25% of the height, and each is tilted along the diagonal.
     */
    private Bitmap addWatermark(Bitmap bmp, String markstr) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap watermarkbitmap = Bitmap.createBitmap(width, height, bmp.getConfig());

        Canvas canvas = new Canvas(watermarkbitmap);
        canvas.drawBitmap(bmp, 0, 0, null);

        // 设置水印的画笔
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.RED); // 设置水印颜色
        textPaint.setAlpha(100);      // 设置透明度
        textPaint.setTextSize(30);    // 设置水印文字大小
        textPaint.setStyle(Paint.Style.FILL);

        // 绘制多个文本水印
        boolean isLandscape = width > height; // 判断是否为横屏
        float angle = (float) Math.toDegrees(Math.atan((double) height / width)); // 自动计算斜角度
        // Holds half the text width, so x minus textWidth centres the text; the rotation pivot is
        // the text centre on its baseline.
        float textWidth = textPaint.measureText(markstr) / 2;

        // 左上角文本水印
        canvas.save();
        float x1 = isLandscape ? width * 0.25f - textWidth : width * 0.5f - textWidth;
        float y1 = isLandscape ? height * 0.5f : height * 0.75f;
        canvas.rotate(-angle, x1 + textWidth, y1);
        canvas.drawText(markstr, x1, y1, textPaint);
        canvas.restore();

        // 右下角文本水印
        canvas.save();
        float x2 = isLandscape ? width * 0.75f - textWidth : width * 0.5f - textWidth;
        float y2 = isLandscape ? height * 0.5f : height * 0.25f;
        canvas.rotate(-angle, x2 + textWidth, y2);
        canvas.drawText(markstr, x2, y2, textPaint);
        canvas.restore();

        return watermarkbitmap;
    }

    /**
     * Draws markstr1 tilted up 45 degrees and markstr2 tilted down 45 degrees, both rotated about
     * the image centre. Each starts at a quarter of the width on the middle baseline, in red at
     * alpha 100, size 30.
     */
    private Bitmap addWatermark2(Bitmap bmp, String markstr1, String markstr2) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // 創建與原圖同等大小的 Bitmap
        Bitmap watermarkbitmap = Bitmap.createBitmap(width, height, bmp.getConfig());

        // 初始化畫布並繪製原圖
        Canvas canvas = new Canvas(watermarkbitmap);
        canvas.drawBitmap(bmp, 0, 0, null);

        // 設置畫筆
        Paint textPaint = new Paint();
        textPaint.setColor(Color.RED); // 設置顏色
        textPaint.setAlpha(100);      // 設置透明度
        textPaint.setTextSize(30);    // 設置文字大小
        textPaint.setAntiAlias(true); // 抗鋸齒
        textPaint.setUnderlineText(false); // 關閉底線

        // 繪製第一個水印（向右上斜 45 度）
        canvas.save();
        // width / 2 is integer division, so a 1001-pixel width pivots at 500.
        canvas.rotate(-45, width / 2, height / 2); // 向右上斜 45 度
        canvas.drawText(markstr1, width / 4, height / 2, textPaint);
        canvas.restore(); // 恢復畫布狀態

        // 繪製第二個水印（向右下斜 45 度）
        canvas.save();
        canvas.rotate(45, width / 2, height / 2); // 向右下斜 45 度
        canvas.drawText(markstr2, width / 4, height / 2, textPaint);
        canvas.restore(); // 恢復畫布狀態

        return watermarkbitmap;
    }

}
