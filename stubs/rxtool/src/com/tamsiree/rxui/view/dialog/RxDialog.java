// Stand-in for RxTool's RxDialog class, written from this app's calls.
package com.tamsiree.rxui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RxDialog extends Dialog {

    public RxDialog(Context context) {
        super(context);
        // Only the title bar is dropped here; RxTool's RxDialog also applies its own dialog style
        // and window layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** A padded vertical layout for the subclasses' views, built in code. */
    LinearLayout newBody() {
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        return body;
    }

    TextView addText(LinearLayout parent, float sizeSp, boolean bold) {
        TextView text = new TextView(getContext());
        text.setTextSize(sizeSp);
        if (bold) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }
        parent.addView(text);
        return text;
    }

    Button addButton(LinearLayout row) {
        Button button = new Button(getContext());
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}
