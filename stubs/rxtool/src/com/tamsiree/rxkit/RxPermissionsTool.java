// Stand-in for RxTool's RxPermissionsTool class, written from this app's calls.
package com.tamsiree.rxkit;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RxPermissionsTool {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {

        private final Activity mActivity;
        private final List<String> mPermissions = new ArrayList<>();

        private Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder addPermission(String permission) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
            return this;
        }

        /** Asks the platform for the added permissions that are not granted yet. */
        public void initPermission() {
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), 1);
            }
        }
    }
}
