// Stand-in for RxTool's RxScaleImageView class, written from this app's calls.
package com.tamsiree.rxui.view.scaleimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows an ImageSource's bitmap fitted into the view (ImageView's default FIT_CENTER; no pinch zoom). */
public class RxScaleImageView extends ImageView {

    public RxScaleImageView(Context context) {
        this(context, null);
    }

    public RxScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(ImageSource source) {
        setImageBitmap(source.getBitmap());
    }
}
