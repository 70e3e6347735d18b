/*
 * Runs the NAA1CameraActivity camera for repair-order photos, with the three contract fields on
 * AppApplication emptied and the overridden nextActivity and preActivity screens.
 */
package com.taltavia.mosvnd.camera;

import android.os.Bundle;

import com.taltavia.mosvnd.utils.AppApplication;

/**
 * 修復單取像相機:與NAA1CameraActivity相同,拍照後至TransitionsRvsnoActivity,取消回ImageRvsnoGalleryActivity
 */
public class CustomRvsnoCameraActivity extends NAA1CameraActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 修復單照片不屬於合約: 清除先前瀏覽合約時留下的值，以免寫入TXD000NAA13
        AppApplication app = (AppApplication) getApplication();
        app._current_CNTRCO = "";
        app._current_CNTRNO = "";
        app._current_CNTRNONM = "";
        // The fields are cleared before super.onCreate, so the base setup already sees them empty.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<?> nextActivity() {
        return TransitionsRvsnoActivity.class;
    }

    @Override
    protected Class<?> preActivity() {
        return ImageRvsnoGalleryActivity.class;
    }
}
