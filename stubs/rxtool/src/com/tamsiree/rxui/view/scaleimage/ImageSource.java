// Stand-in for RxTool's ImageSource class, written from this app's calls.
package com.tamsiree.rxui.view.scaleimage;

import android.graphics.Bitmap;

/** The image that an RxScaleImageView shows. */
public final class ImageSource {

    private final Bitmap mBitmap;

    private ImageSource(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Throws on a null bitmap: ShowImageActivity relies on that to warn when decoding fails. */
    public static ImageSource bitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(bitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
