/*
 * Checks each ValreLiaCenter entry point as a Unity game uses it. Each test starts after a fresh
 * init, whose reply is kept, then calls the SDK and checks what came of it. That is either the
 * JSON reply Unity got for that method, or what the server recorded: reports by actionname,
 * data-collection posts, zones, roles and orders. Results that come later are polled with waitFor.
 * The helpers at the end parse a reply's data, ask for the login state, and find or count reports.
 */
package com.valrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.ForeignPayActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.utils.ResourceIds.IdRes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** ValreLiaCenter's jobs as a Unity game calls them, checked by Unity's messages and the server's records. */
public class ValreLiaCenterTest extends SdkTestBase {
    /**
     * The reply to the Init call made before each test, read by the first test.
     */
    private JSONObject init;

    @Before
    public void freshProcess() throws Exception {
        init = initSdk();
    }

    @Test
    public void initAnswersUnityAndReportsActivation() throws Exception {
        // 10010 is the code these tests expect on every success; failures are checked below as
        // 3001, 2002 and -1.
        assertEquals(10010, init.getInt("code"));
        // The activation report arrives later, so this polls until find sees a report whose
        // actionname is activate rather than returning null.
        waitFor(() -> find("activate"));
    }

    @Test
    public void newPlayerLogsInAsTheGuestTheServerMade() throws Exception {
        JSONObject login = loginAsGuest();
        assertEquals(10010, login.getInt("code"));
        JSONObject user = data(login);
        // A guest's nickname must be Guest followed by its uid: uid 100001 must come with
        // Guest100001.
        assertEquals("Guest" + user.getString("uid"), user.getString("nickname"));
    }

    @Test
    public void boundAccountLogsInWithoutScreen() throws Exception {
        ValreLiaCenter.login();
        TouristActivity home = screen(TouristActivity.class);
        // Moves the guest screen to binding: account and password are typed after the upgrade
        // click, then the bind is confirmed in the dialog that follows.
        home.findViewById(IdRes.upgradeButton).performClick();
        ((EditText) home.findViewById(IdRes.accountInput)).setText("alice");
        ((EditText) home.findViewById(IdRes.accountPasswordInput)).setText("secret1");
        home.findViewById(IdRes.accountBindButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String uid = data(unity("Login")).getString("uid");
        ValreLiaCenter.login();
        JSONObject again = data(unity("Login"));
        assertEquals(uid, again.getString("uid"));
        assertEquals("alice", again.getString("username"));
        // No activity was started from the game's activity, so the bound account's second login
        // opened no screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void checkLoginFollowsTheSession() throws Exception {
        assertFalse(isLogin());
        loginAsGuest();
        assertTrue(isLogin());
    }

    @Test
    public void getUserInfoGivesTheLoggedInUserElse3001() throws Exception {
        ValreLiaCenter.getUserInfo();
        assertEquals(3001, unity("GetUserInfo").getInt("code"));
        String uid = data(loginAsGuest()).getString("uid");
        ValreLiaCenter.getUserInfo();
        JSONObject info = unity("GetUserInfo");
        assertEquals(10010, info.getInt("code"));
        assertEquals(uid, data(info).getString("uid"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        loginAsGuest();
        ValreLiaCenter.logout();
        assertEquals(10010, unity("Logout").getInt("code"));
        assertFalse(isLogin());
    }

    @Test
    public void registerOpensTheGuestScreen() throws Exception {
        ValreLiaCenter.register();
        // Backing out of the guest screen is what leads to the Register reply, which must report
        // success with result "1" in its data.
        screen(TouristActivity.class).onBackPressed();
        JSONObject register = unity("Register");
        assertEquals(10010, register.getInt("code"));
        assertEquals("1", data(register).getString("result"));
    }

    @Test
    public void exitConfirmCallsOnExitAndCancelOnlyWakesTheCaller() throws Exception {
        AtomicInteger exits = new AtomicInteger();
        // Snapshot of ValreLia's worker threads before exit, so the cancel step can wait for any
        // thread that exit started to end.
        Set<Thread> before = sdkThreads();
        ValreLia.getInstance().exit(exits::incrementAndGet);
        screen(ExitActivity.class).findViewById(IdRes.exitCancel).performClick();
        // Cancel must let exit's waiting thread end without calling onExit. The wait is over when
        // no ValreLia thread outside the snapshot is left, and the count must still be 0.
        waitFor(() -> before.containsAll(sdkThreads()));
        assertEquals(0, exits.get());
        ValreLia.getInstance().exit(exits::incrementAndGet);
        screen(ExitActivity.class).findViewById(IdRes.exitConfirm).performClick();
        waitFor(() -> exits.get() == 1);
    }

    @Test
    public void notifyZoneReachesTheServer() throws Exception {
        String uid = data(loginAsGuest()).getString("uid");
        ValreLiaCenter.notifyZone("7", "Zone 7", "role-key", "extra");
        // Zone notices arrive later; the lambda gives null until the first one is there, and that
        // notice is what gets checked.
        Map<String, String> zone = waitFor(() -> server.zones.isEmpty() ? null : server.zones.get(0));
        assertEquals(uid, zone.get("uid"));
        assertEquals("7", zone.get("zone_id"));
    }

    @Test
    public void createRoleIsReportedOnce() throws Exception {
        loginAsGuest();
        ValreLiaCenter.createRole("r1", "Hero");
        waitFor(() -> find("create_role"));
        // get() blocks until CollectApi's executor has run this empty task; the test uses it as a
        // barrier behind report work already handed to that executor.
        CollectApi.executor.submit(() -> { }).get();
        ValreLiaCenter.createRole("r2", "Hero2");
        // The sleep leaves the second createRole time to send anything it would. After it, exactly
        // one role notice and one create_role report must exist.
        Thread.sleep(300);
        CollectApi.executor.submit(() -> { }).get();
        assertEquals(1, server.roles.size());
        assertEquals(1, count("create_role"));
    }

    @Test
    public void testPayPaysOnlyWhenLoggedIn() throws Exception {
        ValreLiaCenter.testPay();
        assertEquals("您还未登录！", waitFor(ShadowToast::getTextOfLatestToast));
        String uid = data(loginAsGuest()).getString("uid");
        ValreLiaCenter.notifyZone("7", "Zone 7", "role-key", "extra");
        waitFor(() -> !server.zones.isEmpty());
        ValreLiaCenter.testPay();
        screen(ForeignPayActivity.class);
        // The order checked is the first one the server holds; it must carry the guest's uid and
        // the test product's values.
        Map<String, String> order = waitFor(() -> server.orders.isEmpty() ? null
                : server.orders.values().iterator().next());
        assertEquals(uid, order.get("uid"));
        assertEquals("1", order.get("amount")); // one product
        assertEquals("100", order.get("game_money")); // paycash 100
        assertEquals("test-subject", order.get("item_name"));
    }

    @Test
    public void showToastShowsOnlyWithDebugOn() throws Exception {
        ValreLiaCenter.showToast("debug off");
        // Reinitialises with the first argument true (debug on) and reads the Init reply before
        // the next toast, so only that toast may appear.
        ValreLiaCenter.init(true, "m1", "a1", "s1", "k1");
        unity("Init");
        ValreLiaCenter.showToast("debug on");
        assertEquals("debug on", waitFor(ShadowToast::getTextOfLatestToast));
        assertFalse(ShadowToast.showedToast("debug off"));
    }

    @Test
    public void trackEventGoesToAppsFlyerAndTheServer() throws Exception {
        ValreLiaCenter.trackEvent("level_up");
        // The AppsFlyerLib stub records events only after startTracking ran with a dev key set, so
        // this also requires init to have started tracking.
        assertTrue(AppsFlyerLib.getInstance().trackedEvents.contains("level_up"));
        Map<String, String> r = waitFor(() -> find("track_event"));
        assertEquals("level_up", r.get("event_type"));
        // The three ids joined by spaces must be m1, a1 and s1, the same ones passed to init in
        // this class.
        assertEquals("m1 a1 s1", r.get("merchant_id") + " " + r.get("app_id") + " " + r.get("server_id"));
    }

    @Test
    public void expiredSessionTellsUnityAccountInvalid() throws Exception {
        loginAsGuest();
        server.reset(); // the server forgets the session
        ValreLiaCenter.notifyZone("7", "Zone 7", "role-key", "extra");
        // The request made with the forgotten session must make the SDK send AccountInvalid, with
        // code 10010.
        assertEquals(10010, unity("AccountInvalid").getInt("code"));
    }

    @Test
    public void loginStartsDataCollectionForThatUid() throws Exception {
        String uid = data(loginAsGuest()).getString("uid");
        Map<String, String> dc = waitFor(() -> server.dcPosts.isEmpty() ? null : server.dcPosts.get(0));
        Thread.sleep(300); // a second post would come as quickly as the first
        assertEquals(1, server.dcPosts.size());
        assertEquals(uid, dc.get("uid"));
        assertEquals("a1", dc.get("app_id"));
        assertFalse(dc.get("udid").isEmpty() || dc.get("model").isEmpty() || dc.get("dp").isEmpty());
    }

    @Test
    public void withoutNetworkTheDialogAnswers2002() throws Exception {
        // With no active network info, ConnectivityManager reports no connection, so register must
        // answer through a dialog.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ValreLiaCenter.register();
        waitFor(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2002, unity("Register").getInt("code"));
        // Clears the latest dialog, so the next waitFor waits for the new one instead of returning
        // the dialog already answered.
        ShadowAlertDialog.reset();
        ValreLiaCenter.register();
        // Cancelling the dialog instead of pressing its button must also answer 2002.
        waitFor(ShadowAlertDialog::getLatestAlertDialog).cancel();
        assertEquals(2002, unity("Register").getInt("code"));
    }

    @Test
    public void loginBeforeInitAnswersMinusOne() throws Exception {
        // Clearing the static sharedInstance by reflection makes the SDK look never initialised,
        // so login must answer -1.
        ReflectionHelpers.setStaticField(ValreLiaCenter.class, "sharedInstance", null);
        ValreLiaCenter.login();
        assertEquals(-1, unity("Login").getInt("code"));
        Thread worker = new Thread(() -> ValreLiaCenter.init(false, "m1", "a1", "s1", "k1"));
        worker.start();
        worker.join(); // init is posted to the main looper and has not run yet
        ValreLiaCenter.login();
        // Login still finds no instance and answers -1. The Init reply read afterwards must be
        // 10010.
        assertEquals(-1, unity("Login").getInt("code"));
        assertEquals(10010, unity("Init").getInt("code"));
    }

    @Test
    public void aReportSendsOnlyItsOwnFields() throws Exception {
        CollectApi reporter = new CollectApi(game);
        reporter.reportPay(0, "100", "", "", "10", "out-9", "BS9", "", "Gems", 0, "paid", 0, "", "google");
        reporter.reportBind(0, "hero", 0, 0);
        Map<String, String> bind = waitFor(() -> find("bind"));
        // The pay report's out_trade_no (out-9) must not carry over into the bind report sent next
        // from the same reporter.
        assertNull(bind.get("out_trade_no"));
        assertEquals("hero", bind.get("account"));
    }

    /**
     * The data field is read as a string and parsed again as an object.
     */
    private static JSONObject data(JSONObject message) throws Exception {
        return new JSONObject(message.getString("data"));
    }

    private static boolean isLogin() throws Exception {
        ValreLiaCenter.checkLogin();
        return unity("IsLogin").getBoolean("data");
    }

    private static Map<String, String> find(String action) {
        // Returns the first matching report. Holding the list's lock keeps reports added meanwhile
        // from breaking the loop.
        synchronized (server.reports) {
            for (Map<String, String> r : server.reports) {
                if (action.equals(r.get("actionname"))) return r;
            }
        }
        return null;
    }

    private static int count(String action) {
        int n = 0;
        synchronized (server.reports) {
            for (Map<String, String> r : server.reports) {
                // Counts every report with that actionname, e.g. 2 if createRole had been reported
                // twice.
                n += action.equals(r.get("actionname")) ? 1 : 0;
            }
        }
        return n;
    }

    /** ValreLia's worker threads now running (exit's waits there for the screen's answer). */
    private static Set<Thread> sdkThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                // A thread counts if any of its frames belongs to a class nested in ValreLia, e.g.
                // ValreLia$1. A thread with several such frames is kept once by the set.
                if (e.getClassName().startsWith(ValreLia.class.getName() + "$")) threads.add(t.getKey());
            }
        }
        return threads;
    }
}
