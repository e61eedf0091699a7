/*
 * Shows a list of strings in a focusable PopupWindow dropped below an anchor view. setAdapter must
 * be called before show or showBelow, because the list and its click handler use the adapter and
 * callback held at that time. A row click hands the row's string and its position to the callback
 * and closes the window. Closing the window also fires the optional dismiss listener.
 */
package com.valrelia.android.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/** 锚点下方弹出的列表窗口 */
public class PopupHelper {
    private final Activity activity;
    private PopupListAdapter adapter;
    private PopupCallback callback;
    /**
     * Only the window from the latest show is kept, so dismiss closes that one.
     */
    private PopupWindow window;

    public PopupHelper(Activity activity) {
        this.activity = activity;
    }

    public void setAdapter(PopupListAdapter adapter, PopupCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    public void show(View anchor, PopupDismissListener listener) {
        showBelow(anchor, anchor, listener);
    }

    /** 列表与 widthView 等宽，显示在 anchor 下方 */
    public void showBelow(View anchor, View widthView, final PopupDismissListener listener) {
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result is the string at this position in getDataList, so that list must
                // match the adapter's rows.
                callback.onCallBack(adapter.getDataList().get(position), position);
                dismiss();
            }
        });
        // The width is read now, so a widthView that is not yet laid out gives a width of 0. The
        // true argument makes the window focusable.
        window = new PopupWindow(listView, widthView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Touches outside the window close it.
        window.setOutsideTouchable(true);
        if (listener != null) {
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    listener.onDismiss();
                }
            });
        }
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    public static abstract class PopupListAdapter extends BaseAdapter {
        /** 每行的文字，点击时作为结果交给 PopupCallback */
        protected abstract List<String> getDataList();
    }

    public interface PopupCallback {
        void onCallBack(Object result, int position);
    }

    public interface PopupDismissListener {
        void onDismiss();
    }
}
