/*
 * Feeds a popup list from the public mList of saved account names. PopupHelper.PopupListAdapter
 * gets the same list through getDataList. Each row is a weighted name label plus a borderless
 * delete button that reports its row position to the DelOnClickListener. The adapter never removes
 * entries itself, so a delete only changes the list if the listener edits mList.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.utils.PopupHelper;

import java.util.ArrayList;
import java.util.List;

/** 已保存账号的下拉列表：每行账号名和删除按钮 */
public class UserAutoViewAdapter extends PopupHelper.PopupListAdapter {
    /**
     * Public and returned as-is by getDataList, getCount and getItem, so whatever callers put in
     * it is what the rows show.
     */
    public List<String> mList = new ArrayList<>();
    private final Context context;
    private DelOnClickListener delListener;

    public UserAutoViewAdapter(Context context) {
        this.context = context;
    }

    public void setDelOnClickListener(DelOnClickListener listener) {
        this.delListener = listener;
    }

    @Override
    protected List<String> getDataList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Builds a new row on every call and ignores convertView, so a row is never reused with a
        // stale position in its delete listener.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = LoginChecker.dip2px(context, 8);
        row.setPadding(padding, padding, padding, padding);
        TextView name = new TextView(context);
        name.setText(mList.get(position));
        // Width 0 with weight 1 lets the name take all the width the delete button leaves.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton del = new ImageButton(context);
        del.setImageResource(android.R.drawable.ic_delete);
        // Colour 0 is fully transparent, which removes the button's default background.
        del.setBackgroundColor(0);
        // 不抢焦点，否则整行点不到
        del.setFocusable(false);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delListener != null) delListener.delOnClick(v, position);
            }
        });
        row.addView(del);
        return row;
    }

    public interface DelOnClickListener {
        void delOnClick(View v, int position);
    }
}
