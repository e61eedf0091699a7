/*
 * The static input checks return true, or show one toast and return false. They are chained with
 * &&, so the first failing check gives the only toast and later fields are not checked. Text is
 * trimmed before testing, so spaces alone count as empty. The nested listeners show or hide an
 * input's clear button, and CountDownTimerHelper disables a send-code button for sixty seconds.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelia.android.utils.ResourceIds.StringIds;

/** 输入框清除按钮、短信倒计时与输入检查（检查失败时提示并返回 false） */
public class ViewHelper {
    public static boolean checkPhoneBindInput(Context ctx, EditText phone, EditText password, EditText smsCode,
                                              boolean agreed) {
        // The checks run in this order: phone, password, SMS code, then the agreement flag. For
        // example, an empty password with the agreement unticked reports only inputRequired.
        return checkPhoneInput(ctx, phone) && checkPassword(ctx, password)
                && (!text(smsCode).isEmpty() || fail(ctx, StringIds.inputRequired))
                && (agreed || fail(ctx, StringIds.agreementRequired));
    }

    public static boolean checkPhoneInput(Context ctx, EditText phone) {
        // An empty phone shows the server error text error1103.
        return !text(phone).isEmpty() || fail(ctx, ResourceIds.string.error1103);
    }

    public static boolean checkAccountInput(Context ctx, EditText account, EditText password) {
        return (!text(account).isEmpty() || fail(ctx, StringIds.inputRequired)) && checkPassword(ctx, password);
    }

    public static boolean checkPasswordInput(Context ctx, EditText password, EditText rePassword) {
        return checkPassword(ctx, password)
                && (text(password).equals(text(rePassword)) || fail(ctx, ResourceIds.string.error1206));
    }

    private static boolean checkPassword(Context ctx, EditText password) {
        return !text(password).isEmpty() || fail(ctx, StringIds.inputRequired);
    }

    private static String text(EditText edit) {
        return edit.getText().toString().trim();
    }

    private static boolean fail(Context ctx, int resId) {
        // Returning false lets callers write "condition || fail(...)", which yields false after
        // the toast is shown.
        ToastUtils.show(ctx, ctx.getString(resId));
        return false;
    }

    private static void showIf(View view, boolean show) {
        // INVISIBLE keeps the button's space, so the row's layout does not shift.
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** 触摸输入框时，有内容则显示清除按钮 */
    public static class TouchClearListener implements View.OnTouchListener {
        private final EditText edit;
        private final ImageButton clearButton;

        public TouchClearListener(EditText edit, ImageButton clearButton) {
            this.edit = edit;
            this.clearButton = clearButton;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            showIf(clearButton, edit.length() > 0);
            // Returning false leaves the touch unconsumed, so the EditText still handles it as
            // usual.
            return false;
        }
    }

    /** 输入框失去焦点时隐藏清除按钮 */
    public static class FocusClearListener implements View.OnFocusChangeListener {
        private final ImageButton clearButton;

        public FocusClearListener(ImageButton clearButton) {
            this.clearButton = clearButton;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast requires this listener to be set on a TextView, such as an EditText. The
            // button shows only while the field is focused and not empty.
            showIf(clearButton, hasFocus && ((TextView) v).length() > 0);
        }
    }

    /** 内容为空时隐藏清除按钮 */
    public static class ClearButtonWatcher implements TextWatcher {
        private final ImageButton clearButton;

        public ClearButtonWatcher(ImageButton clearButton) {
            this.clearButton = clearButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Hides the button as soon as the text becomes empty, for example after clearing or
            // backspacing, and shows it again when typing resumes.
            showIf(clearButton, s.length() > 0);
        }
    }

    /** 短信重发倒计时：按钮停用并显示剩余秒数，结束后恢复 */
    public static class CountDownTimerHelper {
        private final Button button;
        private final CharSequence text;
        private CountDownTimer timer;

        public CountDownTimerHelper(Button button) {
            this.button = button;
            // The button's label at construction time is restored when the countdown ends.
            this.text = button.getText();
        }

        // 可在工作线程调用
        public void start() {
            // The CountDownTimer is created on the main looper here, so its tick and finish
            // callbacks update the button on that thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(false);
                    timer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Shows whole seconds left by integer division; for example, 42500 ms
                            // shows "42s".
                            button.setText(millisUntilFinished / 1000 + "s");
                        }

                        @Override
                        public void onFinish() {
                            button.setText(text);
                            button.setEnabled(true);
                        }
                    }.start();
                }
            });
        }

        public void cancel() {
            // cancel only stops the ticks, so the button stays disabled and shows its last count.
            // Before the posted start has run, timer is still null, so nothing is stopped.
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
