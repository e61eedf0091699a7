/*
 * Keeps purchases that await server confirmation under the "purchases" key of the same
 * "valrelia_pay" file that GooglePayInfoStore uses. Each entry is stored as an object holding the
 * raw purchase JSON and its signature. Loading parses each entry again into a Purchase. Each
 * change loads the list, drops the entry with the same purchase token, appends the purchase when
 * adding, and commits the whole array.
 */
package com.valrelia.android.pay.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valrelia.android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Google purchases not yet confirmed by the server, kept as a JSON list in SharedPreferences.
 */
public class PurchaseStore {
    private static final String KEY = "purchases";
    private final SharedPreferences prefs;

    public PurchaseStore(Activity activity) {
        prefs = activity.getSharedPreferences("valrelia_pay", Context.MODE_PRIVATE);
    }

    public List<Purchase> loadPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        try {
            // A missing key reads as "[]". The parse stops at the first entry that fails, for
            // example one whose purchase JSON has no purchaseToken, and returns only the purchases
            // before it.
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                purchases.add(new Purchase(o.getString("json"), o.getString("signature")));
            }
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return purchases;
    }

    public void save(Purchase purchase) {
        update(purchase, true);
    }

    public void remove(Purchase purchase) {
        update(purchase, false);
    }

    // Rewrites the list without the purchase's token (then with the purchase when adding); one writer at a time.
    private void update(Purchase purchase, boolean add) {
        synchronized (PurchaseStore.class) {
            JSONArray array = new JSONArray();
            try {
                for (Purchase p : loadPurchases()) {
                    if (!p.purchaseToken.equals(purchase.purchaseToken)) {
                        // Only json and signature are stored. The other Purchase fields are
                        // derived again from json when the list is loaded.
                        array.put(new JSONObject().put("json", p.json).put("signature", p.signature));
                    }
                }
                if (add) {
                    array.put(new JSONObject().put("json", purchase.json).put("signature", purchase.signature));
                }
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            // commit blocks until the write is done, so the next writer loads this list.
            prefs.edit().putString(KEY, array.toString()).commit();
        }
    }
}
