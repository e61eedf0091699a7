/*
 * An ImageView that starts in HIDE with a down arrow and flips between HIDE and SHOW on each
 * click, showing an up arrow for SHOW. After a click flips the state, the listener, if one is set,
 * receives the new status.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** 点击在 SHOW/HIDE 间切换的箭头图标 */
public class SwitchImg extends ImageView {
    public static final int HIDE = 0;
    public static final int SHOW = 1;

    private int status;
    private OnStatusChangeListener listener;

    public SwitchImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStatus(HIDE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatus(status == SHOW ? HIDE : SHOW);
                // status already holds the flipped value here, so the listener sees the new state,
                // not the old one.
                if (listener != null) listener.OnStatusChange(v, status);
            }
        });
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    /** 只改图标，不通知监听器 */
    public void setStatus(int status) {
        this.status = status;
        // Any value other than SHOW, not only HIDE, shows the down arrow.
        setImageResource(status == SHOW ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
    }

    public interface OnStatusChangeListener {
        void OnStatusChange(View v, int status);
    }
}
