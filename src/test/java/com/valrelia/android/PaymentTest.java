/*
 * Tests payments the way the game would call them. ValreLiaCenter.pay opens ForeignPayActivity.
 * The test answers the screen's store request through onActivityResult with whatever the billing
 * object is set to return. It then reads the result the SDK posts to Unity as the "Pay" event and
 * checks it against the orders held by the server helper. Most tests first get a logged-in guest
 * with a zone through zonedGuest. Helpers cover a paid purchase left undelivered, made by wiping
 * the server's orders before delivery, and a failure that follows a tip toast after two seconds of
 * looper time.
 */
package com.valrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valrelia.android.activity.ForeignPayActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.StringIds;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Payment: ValreLiaCenter.pay → ForeignPayActivity → GooglePay → billing stand-in → server; order history. */
public class PaymentTest extends SdkTestBase {
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        // billing is not set to paid here, so the store's answer comes back as a cancel: code 1000
        // with the SDK's pay-cancelled text.
        JSONObject result = buy(open(zonedGuest(), 100));
        assertEquals(1000, result.getInt("code"));
        assertEquals(game.getString(StringIds.payCancelled), message(result));
    }

    @Test
    public void paidPurchaseIsDelivered() throws Exception {
        billing.setPaid(true);
        JSONObject result = buy(open(zonedGuest(), 100));
        assertEquals(10010, result.getInt("code"));
        // The server holds exactly one order here, so the first value is this purchase's order,
        // and the trade number the game receives must match it.
        Map<String, String> order = server.orders.values().iterator().next();
        assertEquals(order.get("bs_trade_no"), new JSONObject(result.getString("data")).getString("bs_trade_no"));
        assertEquals("paid", order.get("status"));
    }

    @Test
    public void payWithoutZoneFails() throws Exception {
        initSdk();
        // No notifyZone call is made in this test, so the pay request has no zone.
        ValreLiaCenter.pay(uid(loginAsGuest()), "role1", "Hero", "1", 100, 10, "out-1", "gem.pack", "Gems", "");
        assertEquals(8001, unity("Pay").getInt("code"));
    }

    @Test
    public void historyIsPaged() throws Exception {
        String uid = zonedGuest();
        for (int i = 0; i < 3; i++) {
            // Amounts 100, 101 and 102 give each order a value the paging checks can tell apart.
            buy(open(uid, 100 + i));
        }
        // With page size 2 over three orders, the first page has two orders and a token. The
        // second page has the remaining one, amount 102, and an empty token that ends the paging.
        JSONObject first = history(2, null);
        assertEquals(2, first.getJSONArray("orders").length());
        JSONObject second = history(2, first.getString("next_page_token"));
        JSONArray rest = second.getJSONArray("orders");
        assertEquals(1, rest.length());
        assertEquals(102, rest.getJSONObject(0).getInt("amount"));
        assertEquals("", second.getString("next_page_token"));
    }

    @Test
    public void guestOverLimitIsSentToUpgrade() throws Exception {
        String uid = zonedGuest();
        // 20000 takes the guest-limit path: instead of the pay screen, the SDK starts
        // TouristActivity with the intent extra "touristpay", and no order reaches the server.
        open(uid, 20000);
        TouristActivity upgrade = screen(TouristActivity.class);
        assertEquals("touristpay", upgrade.getIntent().getStringExtra("intent"));
        assertEquals("Guest" + uid, ((TextView) upgrade.findViewById(IdRes.touristNickname)).getText().toString());
        assertTrue(server.orders.isEmpty());
        upgrade.findViewById(IdRes.backButton).performClick(); // the guest declines to bind
        assertEquals(6001, unity("Pay").getInt("code"));
    }

    @Test
    public void undeliveredPurchaseIsDeliveredAtNextInit() throws Exception {
        String uid = zonedGuest();
        // Leaves one paid purchase the server could not take; the checks below show it is kept in
        // both local stores until delivery succeeds.
        Map<String, String> order = undelivered(uid);
        assertEquals(1, new PurchaseStore(game).loadPurchases().size());
        assertEquals(1, new GooglePayInfoStore(game).loadPayInfos().size());
        server.orders.put(order.get("order_no"), order); // the server is back
        // Clearing the singleton makes initSdk run a full init again, as a new start of the game
        // would. That init delivers the stored purchase and empties both stores.
        ReflectionHelpers.setStaticField(ValreLia.class, "instance", null);
        initSdk();
        waitFor(() -> "paid".equals(order.get("status")) && new PurchaseStore(game).loadPurchases().isEmpty()
                && new GooglePayInfoStore(game).loadPayInfos().isEmpty());
        JSONObject result = buy(open(uid, 100)); // the same product again: consumed at init
        assertEquals(10010, result.getInt("code"));
        // Drops the earlier order so the only one left is the order this new purchase made.
        server.orders.remove(order.get("order_no"));
        assertEquals(server.orders.values().iterator().next().get("bs_trade_no"),
                new JSONObject(result.getString("data")).getString("bs_trade_no"));
    }

    @Test
    public void payFailures() throws Exception {
        String uid = zonedGuest();
        // 7005: the request's uid is not the logged-in one; no order is made
        open(uid + "0", 100);
        assertEquals(1000, unity("Pay").getInt("code"));
        assertTrue(server.orders.isEmpty());
        // a paid product whose delivery failed stays owned: buying it again → 4
        undelivered(uid);
        open(uid, 100);
        failsAfterTip(StringIds.itemAlreadyOwned);
        // no billing service (the binder is null) → 3
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), null);
        open(uid, 100);
        failsAfterTip(StringIds.googlePayUnsupported);
    }

    /**
     * Runs SDK init, a guest login and notifyZone, then waits until the server has recorded the
     * zone, so later pay calls have one.
     */
    private String zonedGuest() throws Exception {
        initSdk();
        String uid = uid(loginAsGuest());
        ValreLiaCenter.notifyZone("1", "Zone 1", "role-key", "extra");
        waitFor(() -> !server.zones.isEmpty());
        return uid;
    }

    private static String uid(JSONObject login) throws Exception {
        return new JSONObject(login.getString("data")).getString("uid");
    }

    private static String message(JSONObject result) throws Exception {
        return new JSONObject(result.getString("data")).getString("message");
    }

    /** Unity's pay call; the pay screen it opens. */
    private Activity open(String uid, int amount) throws Exception {
        ValreLiaCenter.pay(uid, "role1", "Hero", "1", amount, 10, "out-1", "gem.pack", "Gems", "");
        return screen(ForeignPayActivity.class);
    }

    /** The store's purchase screen answers as the billing stand-in says; Unity's "Pay". */
    private JSONObject buy(Activity pay) throws Exception {
        // Waits until the pay screen has asked for the store's IntentSender, meaning the purchase
        // flow reached the store.
        waitFor(() -> shadowOf(pay).getLastIntentSenderRequest());
        shadowOf(game).getNextStartedActivity(); // the store's screen, off the started list
        // Delivers the store's answer with request code 1001 and the billing object's result code
        // and Intent. Reflection is used because onActivityResult is protected.
        ReflectionHelpers.callInstanceMethod(Activity.class, pay, "onActivityResult",
                ClassParameter.from(int.class, 1001), ClassParameter.from(int.class, billing.resultCode()),
                ClassParameter.from(Intent.class, billing.purchaseResult()));
        return unity("Pay");
    }

    /** A paid purchase the server could not take (its order was gone); the order. */
    private Map<String, String> undelivered(String uid) throws Exception {
        billing.setPaid(true);
        Activity pay = open(uid, 100);
        waitFor(() -> shadowOf(pay).getLastIntentSenderRequest());
        // Takes the order the pay screen just made, then clears the server. The delivery in buy
        // then finds no order and fails with the pay-failed text.
        Map<String, String> order = server.orders.values().iterator().next();
        server.orders.clear();
        assertEquals(game.getString(StringIds.payFailed), message(buy(pay)));
        return order;
    }

    /** The tip toast, then (2 s later) the failure. */
    private void failsAfterTip(int tip) throws Exception {
        waitFor(() -> game.getString(tip).equals(ShadowToast.getTextOfLatestToast()));
        // Moves the main looper two seconds ahead, the gap between the tip toast and the failure
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject result = unity("Pay");
        assertEquals(1000, result.getInt("code"));
        assertEquals(game.getString(StringIds.payFailed), message(result));
    }

    private static JSONObject history(int pageSize, String token) throws Exception {
        // Holds the callback's JSON, which waitFor polls until it is non-null. A failure is also
        // turned into JSON, so the wait ends and the caller's getJSONArray on it throws, failing
        // the test.
        AtomicReference<String> got = new AtomicReference<>();
        ValreLia.getInstance().queryHistoryOrders(0, 0, pageSize, token, new HistoryOrderCallbackListener() {
            @Override
            public void onSuccess(String json) {
                got.set(json);
            }

            @Override
            public void onFailed(int code, String message) {
                got.set("{\"failed\":" + code + "}");
            }
        });
        return new JSONObject(waitFor(got::get));
    }
}
