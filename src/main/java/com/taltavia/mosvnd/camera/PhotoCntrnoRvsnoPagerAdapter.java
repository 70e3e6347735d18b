/*
 * Supplies one zoomable page per photo path for the gallery's ViewPager, decoding each image from
 * disk when its page is built. The constructor keeps the path list and casts the context to
 * PhotoCntrnoRvsnoGalleryActivity, so it must be given that activity. decryptImage reads the
 * activity's application flag to decide whether file bytes are DES3-decrypted before they are
 * decoded. Pages are plain Views that instantiateItem adds to the container and destroyItem
 * removes.
 */
package com.taltavia.mosvnd.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.RxImageTool;
import com.tamsiree.rxui.view.scaleimage.ImageSource;
import com.tamsiree.rxui.view.scaleimage.RxScaleImageView;

import java.util.List;

/**
 * PhotoCntrnoRvsnoPagerAdapter
 */
public class PhotoCntrnoRvsnoPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> photoPaths;

    private PhotoCntrnoRvsnoGalleryActivity _PhotoGalleryActivity;

    public PhotoCntrnoRvsnoPagerAdapter(Context context, List<String> photoPaths) {
        this.context = context;
        this.photoPaths = photoPaths;
        // Any other context type throws ClassCastException here; the activity reference is used
        // later for resources and for _AppApplication.
        this._PhotoGalleryActivity =(PhotoCntrnoRvsnoGalleryActivity) context;
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as its key, so a key matches only its own
        // view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so the view can be added explicitly below and removed again
        // in destroyItem.
        View view = inflater.inflate(R.layout.item_photo, container, false);
        RxScaleImageView photoView = view.findViewById(R.id.ImgView);
        //照片文件路徑
        String filePath = photoPaths.get(position);
        // The file is read and decoded on the calling thread every time ViewPager builds this
        // page.
        photoView.setImage(ImageSource.bitmap(decryptImage(filePath)));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A missing file, an unread file, a null decryption result or undecodable bytes all give the
     * ic_camera_background image.
     */
    private Bitmap decryptImage(String encryptedPath) {
        // 如果文件不存在，返回預設的無ICON顯示用背景圖
        if (!RxFileTool.isFile(encryptedPath)) {
            // 從資源中加載預設圖像並轉換為Bitmap
            return RxImageTool.drawable2Bitmap(_PhotoGalleryActivity.getResources().getDrawable(R.drawable.ic_camera_background, context.getTheme()));
        }

        // 讀取加密文件的二進製數據
        byte[] encryptedData = RxFileTool.readFile2Bytes(encryptedPath);

        // 使用 DES3 解密數據
        byte[] decryptedData = encryptedData;
        // Bytes are decrypted only when the application flag is on; with the flag off the raw file
        // bytes are decoded directly. A null read skips decryption and falls through to the
        // default image.
        if (encryptedData != null && _PhotoGalleryActivity._AppApplication._IMAGES_DES3_ENCRYPT) {
            decryptedData = DES3Utils.decryptMode(encryptedData);
        }

        // 確保解密數據不為空
        Bitmap bitmap = decryptedData != null ? RxImageTool.bytes2Bitmap(decryptedData) : null;
        if (bitmap != null) {
            return bitmap;
        } else {
            // 如果解密失敗，返回預設的無ICON顯示用背景圖
            return RxImageTool.drawable2Bitmap(_PhotoGalleryActivity.getResources().getDrawable(R.drawable.ic_camera_background, context.getTheme()));
        }
    }
}
