// Stand-in for RxTool's RxDialogSure class, written from this app's calls.
package com.tamsiree.rxui.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message with one button. */
public class RxDialogSure extends RxDialog {

    private final TextView mContent;
    private final Button mSure;

    /**
     * RxTool's RxDialogSure also shows a title and logo; this stub builds only message and button.
     */
    public RxDialogSure(Context context) {
        super(context);
        LinearLayout body = newBody();
        mContent = addText(body, 16, false);
        LinearLayout buttons = new LinearLayout(context);
        body.addView(buttons);
        mSure = addButton(buttons);
        setContentView(body);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setSure(String sure) {
        mSure.setText(sure);
    }

    public void setSureListener(View.OnClickListener listener) {
        mSure.setOnClickListener(listener);
    }
}
