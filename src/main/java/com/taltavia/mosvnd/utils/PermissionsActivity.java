/*
 * A screen without a layout that only asks the system for permissions. startActivityForResult
 * packs the names into the intent, and onCreate requests them at once. onRequestPermissionsResult
 * then folds the answers into one result code for the caller's onActivityResult and finishes the
 * screen.
 */
package com.taltavia.mosvnd.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 權限請求頁:向系統請求傳入的權限,有被拒絕的回傳PERMISSIONS_DENIED
 */
public class PermissionsActivity extends Activity {

    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;
    private static final String EXTRA_PERMISSIONS = "com.taltavia.mosvnd.permission.extra_permission";

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = PERMISSIONS_GRANTED;
        // A single refusal makes the whole result PERMISSIONS_DENIED; for example, camera granted
        // with storage refused gives 1.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = PERMISSIONS_DENIED;
            }
        }
        setResult(result);
        finish();
    }
}
