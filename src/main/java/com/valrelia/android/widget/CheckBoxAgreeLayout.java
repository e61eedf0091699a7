/*
 * Builds a horizontal, vertically centred row holding a CheckBox followed by an underlined
 * TextView that shows the agreement-link string. Callers read the box's state through isChecked
 * and attach the link's click action through setButtonOnClickListener.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.utils.ResourceIds.StringIds;

/** 同意协议的勾选框，旁边的文字按钮打开用户协议 */
public class CheckBoxAgreeLayout extends LinearLayout {
    private final CheckBox checkBox;
    private final TextView button;

    public CheckBoxAgreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        checkBox = new CheckBox(context);
        button = new TextView(context);
        button.setText(StringIds.agreementLink);
        // ORs the underline flag into the TextView's current paint flags instead of replacing
        // them, so flags it already had are kept.
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Child order is fixed here: the box is child 0 and the link is child 1.
        addView(checkBox);
        addView(button);
    }

    public void setButtonOnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }
}
