/*
 * Builds the ViewPager pages for PhotoRvsnoGalleryActivity, one RxScaleImageView per path in the
 * list the activity supplies. The constructor requires that activity as context, because
 * decryptImage uses it for resources and for the application's DES3 flag. Each page is inflated,
 * filled with a decoded bitmap, and added to the container; destroyItem removes it again.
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
 * PhotoRvsnoPagerAdapter
 */
public class PhotoRvsnoPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> photoPaths;

    private PhotoRvsnoGalleryActivity _PhotoGalleryActivity;

    public PhotoRvsnoPagerAdapter(Context context, List<String> photoPaths) {
        this.context = context;
        this.photoPaths = photoPaths;
        // Passing any other context type fails here with ClassCastException.
        this._PhotoGalleryActivity =(PhotoRvsnoGalleryActivity) context;
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly two lines
        // below.
        View view = inflater.inflate(R.layout.item_photo, container, false);
        RxScaleImageView photoView = view.findViewById(R.id.ImgView);
        //照片文件路徑
        String filePath = photoPaths.get(position);
        // Reading, optional decryption and decoding all run synchronously while the page is
        // created.
        photoView.setImage(ImageSource.bitmap(decryptImage(filePath)));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Every path that yields no bitmap ends at the ic_camera_background image below.
     */
    private Bitmap decryptImage(String encryptedPath) {
        // 檢查文件是否存在
        if (RxFileTool.isFile(encryptedPath)) {
            // 讀取加密文件的二進製數據
            byte[] encryptedData = RxFileTool.readFile2Bytes(encryptedPath);

            // 使用 DES3 解密數據
            byte[] decryptedData = encryptedData;
            // Decryption runs only when the application flag is set; otherwise the bytes go
            // straight to bytes2Bitmap. A null read skips both and ends at the default image.
            if (encryptedData != null && _PhotoGalleryActivity._AppApplication._IMAGES_DES3_ENCRYPT){
                decryptedData = DES3Utils.decryptMode(encryptedData);
            }

            // 將解密後的二進製數據轉換為位圖
            Bitmap bitmap = decryptedData != null ? RxImageTool.bytes2Bitmap(decryptedData) : null;
            if (bitmap != null) {
                return bitmap;
            }
        }
        // 如果文件不存在或讀取失敗，返回預設的無ICON顯示用背景圖
        return RxImageTool.drawable2Bitmap(_PhotoGalleryActivity.getResources().getDrawable(R.drawable.ic_camera_background, context.getTheme()));
    }
}
