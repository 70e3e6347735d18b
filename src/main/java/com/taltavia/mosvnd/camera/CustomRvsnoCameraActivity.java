package com.taltavia.mosvnd.camera;

/**
 * 修復單取像相機:與NAA1CameraActivity相同,拍照後至TransitionsRvsnoActivity,取消回ImageRvsnoGalleryActivity
 */
public class CustomRvsnoCameraActivity extends NAA1CameraActivity {

    @Override
    protected Class<?> nextActivity() {
        return TransitionsRvsnoActivity.class;
    }

    @Override
    protected Class<?> preActivity() {
        return ImageRvsnoGalleryActivity.class;
    }
}
