/*
 * Processes a photo the camera screen has just written. onCreate reads the source directory and
 * file name from the application's shared camera bundle, decodes the file, scales and optionally
 * rotates it with ResizeBitmap, and hands the result to saveBitmap. saveBitmap stamps a diagonal
 * text watermark, then writes the full image and a sampled thumbnail into a folder for the current
 * record, either plain or through DES3Utils.encryptMode. The _CAMERA_IS_SUCCESS flag links the
 * steps: saveBitmap sets it first, failures clear it, and toPreActivity inserts a database row
 * through saveData only while it is still set, then returns to NAA1CameraActivity. Settings, login
 * values and record keys all come from fields of the AppApplication instance.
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
import java.nio.charset.StandardCharsets;

public class TransitionsCntrnoRvsnoActivity extends AppCompatActivity {
    /**
     * Application object holding the shared state read throughout: camera settings, login values,
     * current record keys and the database helper.
     */
    private AppApplication _AppApplication;
    /**
     * Taken from the application's _CAMERA_BUNDLE rather than the launching Intent; onCreate needs
     * it to hold DIR_STR and FILENAME.
     */
    private Bundle _bundle;
    /**
     * File name of the captured photo; it is reused unchanged as the output name, as part of the
     * thumbnail name, and stored as ACGPEENM.
     */
    private String _FILENAME;
    /**
     * Directory the camera wrote the source photo to; saveData stores this source directory as
     * ACGPEEPATH, not the output folder.
     */
    private String dir_str;
    /**
     * Rotation read from the source file; ResizeBitmap applies it only when _CAMERAROTATE is Y.
     */
    private int _RotateDegree;
    /**
     * Gate for saveData in toPreActivity: a row is inserted only when this is still true at that
     * moment.
     */
    private Boolean _CAMERA_IS_SUCCESS = false;
    private SQLiteDatabase _sqldb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transitions);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        StrictMode.setVmPolicy(builder.build());

        builder.detectFileUriExposure();

        // The database helper is created once and kept on the application, so later creations of
        // this activity reuse it rather than building another.
        if (_AppApplication == null)
            _AppApplication = (AppApplication) getApplication();

        if (_AppApplication._databse == null)
            _AppApplication._databse = new DBInit(this);

        _sqldb = _AppApplication._databse.getWritableDatabase();

        //for bundle
        _bundle = _AppApplication._CAMERA_BUNDLE;
        dir_str = _bundle.getString("DIR_STR");
        _FILENAME = _bundle.getString("FILENAME");

        // The source must exist as a file; otherwise the else branch sends the user to
        // InitActivity instead of back to the camera.
        if (RxFileTool.isFile(dir_str + "/" + _FILENAME)) {
            _RotateDegree = RxImageTool.getRotateDegree(dir_str+"/"+_FILENAME);
            Bitmap bitmap;
            try {
                // Decoded at full resolution with no sampling, so a large photo can exhaust memory
                // here, which the catch below turns into a warning.
                bitmap = BitmapFactory.decodeFile(dir_str+"/"+_FILENAME);
            } catch (OutOfMemoryError e) {
                // A photo too large to decode at full size gets the same warning as one too
                // large to scale.
                RxToast.warning("ERR_E1-3:照片檔案過大，請調整相機解析度後，重新拍照!", Toast.LENGTH_LONG);
                toPreActivity();
                return;
            }

            if (bitmap != null) {
                try {
                    // Scales to the configured pixel size; ResizeBitmap returns null on any
                    // failure, which the branch below reports as an oversized photo.
                    Bitmap resized = ResizeBitmap(bitmap, _AppApplication._CAMERA_PIXEL_WIDTH, _AppApplication._CAMERA_PIXEL_HEIGHT,_RotateDegree);

                    // An identity scale returns the decoded bitmap itself, which is still needed.
                    if (bitmap != null && resized != bitmap) {
                        bitmap.recycle();
                    }

                    if (resized != null)
                        saveBitmap(resized);
                    else {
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
                //Bitmap空
                _AppApplication.playErrorSound();
                // Only a null decode raises _CAMERA_STOP_FLAG on the application; no other branch
                // here sets it.
                _AppApplication._CAMERA_STOP_FLAG=true;
                RxToast.warning("ERR_E2-1:照片拍攝失敗，請重新拍照!");
                toPreActivity();
            }
        } else {
            _CAMERA_IS_SUCCESS = false;
            _AppApplication.playErrorSound();
            RxToast.error("ERR_E2-2:照片拍攝失敗，請檢查解析度!!", Toast.LENGTH_LONG);
            try {
                // CLEAR_TOP removes the activities above InitActivity; if starting it throws, the
                // error is ignored and this activity stays open.
                Intent intent = new Intent(this, InitActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            } catch (Exception e) {

            }
        }

    }

    //調整圖片解析度(縮放)
    public Bitmap ResizeBitmap(Bitmap bitmap, int imagewidth, int imageheight, int degrees) {
        // The target width is applied to the longer side and the target height to the shorter one,
        // each axis scaled on its own. Example: 4000x3000 with 1600x1200 gives sx = sy = 0.4;
        // portrait 3000x4000 gives sx = 1200/3000 = 0.4 and sy = 1600/4000 = 0.4. A square source
        // takes the else branch and comes out imageheight wide.
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            float sx = 1, sy = 1;

            if (w > h) {
                sx = (float) imagewidth / w;
                sy = (float) imageheight / h;
            } else {
                sx = (float) imageheight / w;
                sy = (float) imagewidth / h;
            }

            Matrix matrix = new Matrix();
            // Rotation is applied after scaling, so createBitmap returns an image whose width and
            // height swap for 90 or 270 degrees.
            matrix.postScale(sx, sy);
            //旋轉設定
            if (_AppApplication._CAMERAROTATE.equalsIgnoreCase("Y")) {
                matrix.postRotate(degrees);
            }

            // The filter flag smooths the scaled pixels.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            // The input is recycled here unless createBitmap returned it as it is (identity scale,
            // no rotation); otherwise callers must not draw from it after this returns.
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }

            return resizedBitmap;
        } catch (Exception | OutOfMemoryError e) {
            // Any exception or lack of memory, including one with a null message here, leads to
            // null, which onCreate reports as an oversized photo.
            Log.d("ResizeBitmap error:", e.getMessage().toString());
            return null;
        }
    }

    //save Bitmap (BY水印)
    public void saveBitmap(Bitmap bitmap) {
        // Set before any write, so the row is recorded unless a later step clears it; an error
        // while sampling or writing the thumbnail is only shown and leaves it set.
        _CAMERA_IS_SUCCESS = true;
        FileOutputStream outSteam = null;
        FileOutputStream outThumbnail = null;

        try {
            // Example: CO A, PMFCT B and RVSNO 7 give the folder <photo path>/NAA1/A_B_7.
            String path = _AppApplication._PHOTO_PATH + "/NAA1/";

            path += _AppApplication._current_RVSNO_CO + "_" + _AppApplication._current_RVSNO_PMFCT + "_" + _AppApplication._current_RVSNO;

            File outputImage = new File(path);

            if (!outputImage.exists()) {
                // If the folder cannot be made, opening the stream below throws
                // FileNotFoundException, handled by the outer catch.
                outputImage.mkdirs();
            }

            String filename = _FILENAME;
            File myFile = new File(outputImage, filename);

            outSteam = new FileOutputStream(myFile);

            //加水印
            Bitmap bitmap_watermark = null;
            try {
                String _WATERMARK = _AppApplication._LOGIN_VNDNM + " " + _AppApplication._LOGIN_VNDNO + " " + _AppApplication._LOGIN_NM + " " + _AppApplication._current_RVSNO + " " + Utils.getDate() + " " + Utils.getTime2();
                // Appends the first ten characters of the Base64 form of the text's MD5 string, so
                // the stamp carries a short digest of its own visible fields.
                _WATERMARK += " " + RxEncodeTool.base64Encode2String(RxTool.Md5(_WATERMARK).getBytes(StandardCharsets.UTF_8)).substring(0,10);
                // Gray, fully opaque text over a white box with alpha 50 of 255.
                bitmap_watermark = addWatermark240716(bitmap, _WATERMARK,
                        Color.GRAY,  // 文字顏色：灰色
                        255,         // 文字透明度：255 (完全不透明)
                        20f,        // 文字大小
                        Color.WHITE, // 背景顏色：白色
                        50          // 背景透明度
                );

                // 將 Bitmap 壓縮為 ByteArray
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 100 JPEG; the whole image is built in memory first so it can be
                // encrypted as a single byte array.
                bitmap_watermark.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] processedBytes = byteArrayOutputStream.toByteArray();

                // The same flag is recorded as ENCRYPTMK 1 by saveData.
                if (_AppApplication._IMAGES_DES3_ENCRYPT)
                    outSteam.write(DES3Utils.encryptMode(processedBytes));
                else
                    outSteam.write(processedBytes);

                outSteam.flush();

                // Published to the application only after the main image is flushed.
                _AppApplication._current_FILENAME = filename;
            } catch (Exception e) {
                // Any failure while stamping or writing lands here; the thumbnail step still runs
                // afterwards.
                RxToast.error("照片檔案過大，請調整相機解析度後，重新拍照!(E3)" + e.getMessage(), Toast.LENGTH_LONG);
                _CAMERA_IS_SUCCESS = false;
            }

            /*產生縮圖*/
            try {
                // Thumbnail name is the configured prefix, an underscore and the photo file name,
                // in the same folder as the photo.
                String thumbnailName = _AppApplication._IMAGES_THUMBNAIL_NAME + "_" + _bundle.getString("FILENAME");
                File thumbnail = new File(outputImage, thumbnailName);
                outThumbnail = new FileOutputStream(thumbnail);
                Bitmap thumbBitmap = null;

                try {
                    int scale = 10;
                    // Built from the watermarked bitmap, not the plain one, with a sample size of
                    // 10 passed to RxImageTool.
                    thumbBitmap = RxImageTool.compressBySampleSize(bitmap_watermark, scale);
                    byte[] thumbBytes = RxImageTool.bitmap2Bytes(thumbBitmap, Bitmap.CompressFormat.JPEG);

                    // Encrypted under the same flag as the main image, so both files are in one
                    // form.
                    if (_AppApplication._IMAGES_DES3_ENCRYPT)
                        outThumbnail.write(DES3Utils.encryptMode(thumbBytes));
                    else
                        outThumbnail.write(thumbBytes);

                    outThumbnail.flush();
                } catch (Exception ex) {
                    RxToast.error(ex.getMessage());
                }
            } catch (Exception ex) {
                // Reached when the thumbnail file cannot be opened; clearing the flag here means
                // no row is inserted for the photo.
                RxToast.error("縮圖:" + ex.getMessage(),Toast.LENGTH_LONG);
                _CAMERA_IS_SUCCESS = false;
            }

            // toPreActivity runs inside the try, so the row is inserted and the next activity
            // started before the finally block closes both streams.
            _AppApplication.playCameraSound();
            toPreActivity();
        } catch (FileNotFoundException e) {
            // The photo could not be written: no row, back to the camera.
            _CAMERA_IS_SUCCESS = false;
            RxToast.error(e.getMessage(), Toast.LENGTH_LONG);
            toPreActivity();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other.
            if (outSteam != null) {
                try {
                    outSteam.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (outThumbnail != null) {
                try {
                    outThumbnail.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //save data
    public void saveData() {
        // Defaults are * for absent values; EGM is always stored empty.
        String mt_no = "*", mt_nm = "*", egm = "", un = "*", kdclass = "*", kdclassnm = "*";
        String encrypt = "0";

        try {
            //prepare data
            if (!Utils.isEqual(_AppApplication._current_RVSNO_MTNO, "") && !Utils.isEqual(_AppApplication._current_RVSNO_MTNO, "*"))
                mt_no = _AppApplication._current_RVSNO_MTNO; //貨品

            if (!Utils.isEqual(_AppApplication._current_RVSNO_MTNM, "") && !Utils.isEqual(_AppApplication._current_RVSNO_MTNM, "*"))
                mt_nm = _AppApplication._current_RVSNO_MTNM;

            if (!Utils.isEqual(_AppApplication._current_RVSNO_UN, "") && !Utils.isEqual(_AppApplication._current_RVSNO_UN, "*"))
                un = _AppApplication._current_RVSNO_UN;

            //危險等級名稱
            if (!Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, "") && !Utils.isEqual(_AppApplication._current_RVSNO_KDCLASS, "*")) {
                kdclass = _AppApplication._current_RVSNO_KDCLASS;
                // Only the three configured classes get a name; any other class keeps kdclassnm as
                // *.
                if (Utils.isEqual(kdclass, AppApplication._current_RVSNO_KDCLASS_A)) kdclassnm = AppApplication._current_RVSNO_KDCLASSNM_A;
                if (Utils.isEqual(kdclass, AppApplication._current_RVSNO_KDCLASS_B)) kdclassnm = AppApplication._current_RVSNO_KDCLASSNM_B;
                if (Utils.isEqual(kdclass, AppApplication._current_RVSNO_KDCLASS_C)) kdclassnm = AppApplication._current_RVSNO_KDCLASSNM_C;
            }

            //encrypt
            if(_AppApplication._IMAGES_DES3_ENCRYPT)
                encrypt = "1";

            //save data
            String sql = "INSERT INTO TXD000NAA13 ( ID, CNTRCO, CNTRNO, CNTRNONM, CO, PMFCT, RVSNO, EQNO, EQNM, MTNO, MTNM, EGM, UN, KDCLASS, KDCLASSNM, ACGPEENM, ACGPEEPATH, COMT, ENCRYPTMK, TAPDAT, VNDNO, ULMK, ULDAT, TXEMP, TXDAT)" +
                            " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            // Twenty-five values, matching the column list in order.
            Object[] args = new Object[]{
                    _AppApplication._current_ID,
                    _AppApplication._current_CNTRCO, _AppApplication._current_CNTRNO, _AppApplication._current_CNTRNONM,
                    _AppApplication._current_RVSNO_CO, _AppApplication._current_RVSNO_PMFCT, _AppApplication._current_RVSNO, _AppApplication._current_RVSNO_EQNO, _AppApplication._current_RVSNO_EQNM,
                    mt_no, mt_nm, egm, un, kdclass, kdclassnm,
                    _FILENAME, dir_str, "", encrypt, Utils.getDate(),  _AppApplication._LOGIN_VNDNO, "N", "", _AppApplication._LOGIN_EMPID, Utils.getDate2() + " " + Utils.getTime2()
            };
            // 所有參數以字串綁定
            for (int i = 0; i < args.length; i++)
                args[i] = String.valueOf(args[i]);

            // String.valueOf turns a null field into the text null, so a missing key is stored as
            // that string rather than SQL NULL.
            _sqldb.execSQL(sql, args);
        } catch (Exception e) {
            // The error is only shown; toPreActivity still navigates away, leaving the photo files
            // without a row.
            RxToast.error("存檔失敗!!(saveData)");
        }
    }

    //finish and go to pre NAA1CameraActivity
    public void toPreActivity() {
        //刪除最後0K檔案
        try {
            // An error deleting the zero-byte photo is ignored so the row and navigation still
            // happen.
            PhotoUtils.deleteLastZeroBytePhoto(this);
        } catch (Exception e) {

        }

        /*寫存檔記錄*/
        if(_CAMERA_IS_SUCCESS)
            saveData();

        try {
            // Navigation happens only when checkCurrentSysTime returns true; otherwise this
            // activity stays open with no message.
            if (_AppApplication.checkCurrentSysTime()) {
                // Raised before NAA1CameraActivity is started; CLEAR_TOP brings an existing
                // instance forward and removes what is above it.
                _AppApplication._IS_SHOW_CAMERA_SUCCESS = true;

                Intent intent = new Intent(this, NAA1CameraActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            }
        } catch (Exception ex) {
            RxToast.error("拍照失敗!!");
        }
    }

    /**
     * Returns a new bitmap of the same size and config, copies the original into it and draws the
     * text three times, each block over a translucent box and turned along the image diagonal.
     * Blocks sit left, right and centre on a landscape image, and bottom, top and centre on a
     * portrait or square one.
     */
    private Bitmap addWatermark240716(Bitmap originalBitmap, String watermarkText,
                             int textColor,       // 文字顏色
                             int textAlpha,       // 文字透明度
                             float textSize,      // 文字大小
                             int bgColor,         // 背景顏色
                             int bgAlpha          // 背景透明度
    ) {
        // 獲取圖片的寬度和高度
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 創建一個可修改的 Bitmap
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, originalBitmap.getConfig());

        // 創建畫布
        Canvas canvas = new Canvas(mutableBitmap);

        // 繪製原始圖片
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // 設置畫筆樣式
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // setAlpha must follow setColor: setColor replaces the whole ARGB value, so swapping these
        // would lose the alpha.
        textPaint.setAlpha(textAlpha);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);

        // 將文字分割成行
        String[] lines = watermarkText.split("\n");

        // 計算文字高度（所有行）
        float textHeight = (lines.length * textSize) + ((lines.length - 1) * 5); // 5為行間距

        // 計算最寬行的寬度
        float maxLineWidth = 0;
        // The widest row sets the box width, so every row fits inside it.
        for (String line : lines) {
            float lineWidth = textPaint.measureText(line);
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
        }

        // 創建背景畫筆
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        bgPaint.setAlpha(bgAlpha);
        bgPaint.setStyle(Paint.Style.FILL);

        // 判斷圖片方向
        boolean isHorizontal = width > height;

        // 計算對角線角度
        float angle = (float) Math.toDegrees(Math.atan((double) height / width));

        // 在三處位置添加水印
        // 第一處（橫向：左側；直向：下方）
        canvas.save();
        // Example: 1600x1200 with a 400-wide, 20-high block puts the first block at left 320 - 200
        // = 120 and top 600 - 10 = 590.
        float left1 = (isHorizontal ? width * 0.2f : width * 0.5f) - maxLineWidth / 2;
        float top1 = (isHorizontal ? height * 0.5f : height * 0.75f) - textHeight / 2;

        // 計算旋轉中心點（文字塊的中心）
        float centerX1 = left1 + (maxLineWidth / 2);
        // Each block turns by minus atan(height/width); for 1600x1200 that is about 36.87 degrees,
        // so the text rises from lower left toward upper right.
        float centerY1 = top1 + (textHeight / 2);

        // 以文字塊中心旋轉
        canvas.rotate(-angle, centerX1, centerY1);

        // 繪製背景矩形（考慮所有行）
        float bgLeft1 = left1 - 10;
        // drawText puts the baseline at y, so the box starts one text size above top to cover the
        // first row and ends textHeight below it.
        float bgTop1 = top1 - textSize;
        float bgRight1 = left1 + maxLineWidth + 10;
        float bgBottom1 = top1 + textHeight;
        canvas.drawRect(bgLeft1, bgTop1, bgRight1, bgBottom1, bgPaint);

        // 繪製文字
        float lineSpacing = textSize + 10; // 行間距
        // Rows are drawn textSize+10 apart; the text built by saveBitmap has no line break, so one
        // row is drawn.
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i],
                    left1,
                    top1 + (i * lineSpacing),
                    textPaint);
        }
        // restore undoes the rotation so the next block starts from an unrotated canvas.
        canvas.restore();

        // 第二處（橫向：右側；直向：上方）
        canvas.save();
        float left2 = (isHorizontal ? width * 0.8f : width * 0.5f) - maxLineWidth / 2;
        float top2 = (isHorizontal ? height * 0.5f : height * 0.25f) - textHeight / 2;

        // 計算旋轉中心點
        float centerX2 = left2 + (maxLineWidth / 2);
        float centerY2 = top2 + (textHeight / 2);

        // 以文字塊中心旋轉
        canvas.rotate(-angle, centerX2, centerY2);

        // 繪製背景矩形
        float bgLeft2 = left2 - 10;
        float bgTop2 = top2 - textSize;
        float bgRight2 = left2 + maxLineWidth + 10;
        float bgBottom2 = top2 + textHeight;
        canvas.drawRect(bgLeft2, bgTop2, bgRight2, bgBottom2, bgPaint);

        // 繪製文字
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i],
                    left2,
                    top2 + (i * lineSpacing),
                    textPaint);
        }
        canvas.restore();

        // 中間
        canvas.save();
        // The third block is centred on the image in either orientation.
        float left3 = width / 2f - maxLineWidth / 2;
        float top3 = height / 2f - textHeight / 2;

        // 計算旋轉中心點
        float centerX3 = left3 + (maxLineWidth / 2);
        float centerY3 = top3 + (textHeight / 2);

        // 以文字塊中心旋轉
        canvas.rotate(-angle, centerX3, centerY3);

        // 繪製背景矩形
        float bgLeft3 = left3 - 10;
        float bgTop3 = top3 - textSize;
        float bgRight3 = left3 + maxLineWidth + 10;
        float bgBottom3 = top3 + textHeight;
        canvas.drawRect(bgLeft3, bgTop3, bgRight3, bgBottom3, bgPaint);

        // 繪製文字
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i],
                    left3,
                    top3 + (i * lineSpacing),
                    textPaint);
        }
        canvas.restore();

        // The input bitmap is left untouched; the caller gets a separate bitmap.
        return mutableBitmap;
    }


    /**
     * Draws one line of semi-transparent red text twice onto a copy of the image, each turned
     * along the diagonal: landscape at a quarter and three quarters of the width on the mid line,
     * portrait at the middle column at three quarters and a quarter of the height.
     */
    private Bitmap addWatermark(Bitmap originalBitmap, String watermarkText) {
        // 獲取圖片的寬度和高度
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 創建一個可修改的 Bitmap
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, originalBitmap.getConfig());

        // 創建畫布
        Canvas canvas = new Canvas(mutableBitmap);

        // 繪製原始圖片
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // 設置畫筆樣式
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setAlpha(100);  // 設置透明度
        paint.setTextSize(30);
        paint.setStyle(Paint.Style.FILL);

        // 判斷圖片方向
        boolean isHorizontal = width > height;

        // 計算對角線角度
        float angle = (float) Math.toDegrees(Math.atan((double) height / width));

        // 計算文字分佈
        float horizontalSpacing = isHorizontal ? width * 0.5f : width * 0.5f;
        float verticalSpacing = isHorizontal ? height * 0.5f : height * 0.5f;

        // 在兩處位置添加水印
        // 第一處（橫向：左側；直向：下方）
        canvas.save();
        // Example: a 1600-wide landscape image centres the first text on x = 800 * 0.5 = 400, with
        // its baseline at y = 600 for a height of 1200.
        float left1 = (isHorizontal ? horizontalSpacing * 0.5f : horizontalSpacing * 1.0f) - paint.measureText(watermarkText)/2;
        float top1 = isHorizontal ? verticalSpacing * 1.0f : verticalSpacing * 1.5f;
        // The pivot is the text's horizontal centre on its baseline, so the text turns in place.
        canvas.rotate(-angle, left1 + paint.measureText(watermarkText)/2, top1);
        canvas.drawText(watermarkText,
                left1,
                top1,
                paint);
        canvas.restore();

        // 第二處（橫向：右側；直向：上方）
        canvas.save();
        float left2 = (isHorizontal ? horizontalSpacing * 1.5f : horizontalSpacing * 1.0f) - paint.measureText(watermarkText)/2;
        float top2 = isHorizontal ? verticalSpacing * 1.0f : verticalSpacing * 0.5f;
        canvas.rotate(-angle, left2 + paint.measureText(watermarkText)/2, top2);
        canvas.drawText(watermarkText,
                left2,
                top2,
                paint);
        canvas.restore();

        return mutableBitmap;
    }

    /**
     * Draws two texts onto a copy of the image, crossing at the centre: the first turned 45
     * degrees counterclockwise, the second 45 degrees clockwise.
     */
    private Bitmap addWatermark2(Bitmap originalBitmap, String watermarkText1, String watermarkText2) {
        // 獲取圖片的寬度和高度
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 創建可修改的 Bitmap
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, originalBitmap.getConfig());

        // 創建畫布
        Canvas canvas = new Canvas(mutableBitmap);

        // 繪製原始圖片
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // 設置畫筆樣式
        Paint paint = new Paint();
        paint.setColor(Color.RED);  // 明顯的顏色
        paint.setAlpha(100);  // 透明度
        paint.setTextSize(30);  // 字體大小
        paint.setAntiAlias(true);  // 抗鋸齒
        paint.setUnderlineText(false);

        // 左下至右上的水印
        canvas.save();
        // width / 2 and height / 2 are integer division, so odd sizes drop the half, for example
        // 1001 gives 500.
        canvas.rotate(-45, width / 2, height / 2);  // 旋轉角度，從中心點旋轉
        float startX1 = width / 4;  // 起始 x 座標，距離左邊 1/4
        float startY1 = height / 2;  // 起始 y 座標
        canvas.drawText(watermarkText1, startX1, startY1, paint);  // 繪製水印
        canvas.restore();

        // 右上至左下的水印
        canvas.save();
        // Same start point as the first text, rotated the opposite way.
        canvas.rotate(45, width / 2, height / 2);  // 旋轉角度，反方向旋轉
        float startX2 = width / 4;  // 起始 x 座標，距離左邊 1/4
        float startY2 = height / 2;  // 起始 y 座標
        canvas.drawText(watermarkText2, startX2, startY2, paint);  // 繪製水印
        canvas.restore();

        return mutableBitmap;
    }
}
