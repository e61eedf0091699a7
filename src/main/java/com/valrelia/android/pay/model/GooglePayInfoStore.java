/*
 * Keeps pending deliveries as a list under one key of the "valrelia_pay" preferences file. Each
 * change loads the whole list, rebuilds it keyed by order number and commits it back. Entries are
 * unique by orderNo, so saving an order that is already stored replaces it and moves it to the
 * end, and removing an unknown order leaves the list unchanged.
 */
package com.valrelia.android.pay.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valrelia.android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Deliveries the server still owes (GooglePayInfo), kept as a JSON list in SharedPreferences.
 */
public class GooglePayInfoStore {
    private static final String KEY = "pay_infos";
    private final SharedPreferences prefs;

    public GooglePayInfoStore(Activity activity) {
        prefs = activity.getSharedPreferences("valrelia_pay", Context.MODE_PRIVATE);
    }

    public List<GooglePayInfo> loadPayInfos() {
        List<GooglePayInfo> infos = new ArrayList<>();
        try {
            // An absent key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                infos.add(new GooglePayInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return infos;
    }

    public void save(GooglePayInfo info) {
        update(info, true);
    }

    public void remove(GooglePayInfo info) {
        update(info, false);
    }

    // Rewrites the list without the info's order (then with the info when adding); one writer at a time.
    private void update(GooglePayInfo info, boolean add) {
        synchronized (GooglePayInfoStore.class) {
            JSONArray array = new JSONArray();
            try {
                for (GooglePayInfo i : loadPayInfos()) {
                    if (!i.orderNo.equals(info.orderNo)) {
                        array.put(i.toJson());
                    }
                }
                if (add) {
                    array.put(info.toJson());
                }
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            // commit writes synchronously, so the new list is stored before the class lock is
            // released.
            prefs.edit().putString(KEY, array.toString()).commit();
        }
    }
}
