// Stand-in for RxTool's RxDialogSureCancel class, written from this app's calls.
package com.tamsiree.rxui.view.dialog;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A title, a message and two buttons; the callers set the buttons' listeners through the getters. */
public class RxDialogSureCancel extends RxDialog {

    private final TextView mTitle;
    private final TextView mContent;
    private final Button mSure;
    private final Button mCancel;

    public RxDialogSureCancel(Context context) {
        super(context);
        LinearLayout body = newBody();
        mTitle = addText(body, 18, true);
        mContent = addText(body, 16, false);
        LinearLayout buttons = new LinearLayout(context);
        body.addView(buttons);
        mSure = addButton(buttons);
        mCancel = addButton(buttons);
        setContentView(body);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setSure(String sure) {
        mSure.setText(sure);
    }

    public void setCancel(String cancel) {
        mCancel.setText(cancel);
    }

    public Button getSureView() {
        return mSure;
    }

    public Button getCancelView() {
        return mCancel;
    }
}
