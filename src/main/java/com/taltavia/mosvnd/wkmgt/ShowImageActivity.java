/*
 * Shows one photo in a scale image view. onCreate reads the file named by the application's
 * _IMAGES_SHOW_FILENAME and decrypts it with DES3Utils when _IMAGES_DES3_ENCRYPT is set. It then
 * decodes the bytes to a bitmap and shows it, or shows a warning toast on any failure. setImage
 * can later replace the picture with bytes that are already decoded, and Back closes the screen.
 */
package com.taltavia.mosvnd.wkmgt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.RxImageTool;
import com.tamsiree.rxkit.view.RxToast;
import com.tamsiree.rxui.view.scaleimage.ImageSource;
import com.tamsiree.rxui.view.scaleimage.RxScaleImageView;

public class ShowImageActivity extends AppCompatActivity {

    /**
     * Taken from getApplication(), this object supplies the file path and the encryption flag.
     */
    public AppApplication _AppApplication;
    /**
     * setImage clears this field, and nothing else in this class reads it.
     */
    public Bundle _bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        getSupportActionBar().setTitle("單張照片");

        //region _AppApplication檢查與重建
        if (_AppApplication == null)
        {
            _AppApplication = (AppApplication) this.getApplication();
        }
        //endregion

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        //載入照片顯示==============================================
        RxScaleImageView imgView = findViewById(R.id.ImgView);

        String n_FileFullPath = _AppApplication._IMAGES_SHOW_FILENAME;
        try{
            // Read, decrypt and decode failures all land in the catch, so the view stays empty and
            // a warning toast is shown.
            byte[] bytes = RxFileTool.readFile2Bytes(n_FileFullPath);
            Bitmap bitmap = null;
            // When the flag is set, the file holds DES3Utils ciphertext, which must be decrypted
            // before bytes2Bitmap can decode it.
            if (_AppApplication._IMAGES_DES3_ENCRYPT==true)
            {
                //先解密再轉為圖
                byte[] newbytes;
                newbytes = DES3Utils.decryptMode(bytes);

                bitmap = RxImageTool.bytes2Bitmap(newbytes);

            }
            else
            {
                bitmap = RxImageTool.bytes2Bitmap(bytes);
            }
            imgView.setImage(ImageSource.bitmap(bitmap));
        }
        catch (Exception e)
        {
            RxToast.warning("載入照片失敗!");
        }

    }

    /**
     * Shows the given image bytes as they are, with no decryption, and then clears _bundle.
     */
    public void setImage(byte[] new_byte)
    {
        //重新顯示圖像===========================
        Bitmap bitmap;
        bitmap = RxImageTool.bytes2Bitmap(new_byte);

        RxScaleImageView imgView = findViewById(R.id.ImgView);
        imgView.setImage(ImageSource.bitmap(bitmap));

        _bundle = null;
    }

    //region @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On the key-down of Back this screen finishes; the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 回到開啟它的照片清單(清單未結束，仍在下層)
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }
    //endregion



}
