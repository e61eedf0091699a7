/*
 * Wraps an AlertDialog that is built once, in the constructor, with a confirm button and, only
 * when withCancel is true, a cancel button. Each button forwards to whatever ConfirmListener is
 * set at the moment of the click, so the listener can be set before or after show.
 */
package com.valrelia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valrelia.android.utils.ResourceIds.StringIds;

/** 确认对话框；withCancel 为 false 时只有确认按钮 */
public class ConfirmDialog {
    private final AlertDialog dialog;
    /**
     * Read on each click rather than captured when the dialog is built, so it may still be null; a
     * click then only closes the dialog.
     */
    private ConfirmListener listener;

    public ConfirmDialog(Activity activity, boolean withCancel) {
        // 先设空消息，show 之后 setMessage 才能显示
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage("")
                .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onConfirm();
                    }
                });
        if (withCancel) {
            // Uses the platform's own cancel string, while the confirm text comes from StringIds.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) listener.onCancel();
                }
            });
        }
        dialog = builder.create();
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public interface ConfirmListener {
        void onCancel();

        void onConfirm();
    }
}
