package com.valrelia.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;
import com.valrelia.android.helper.ActivityLauncher;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.stubs.BillingStandIn;
import com.valrelia.stubs.SdkServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Plays the Unity game's part: the game's Activity, the server replacement and the billing stand-in. */
@RunWith(ValreLiaTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static, so one server serves every test in the class; it is reset before each test instead
     * of restarted.
     */
    protected static final SdkServer server = SdkServer.start();
    protected Activity game;
    protected BillingStandIn billing;

    @Before
    public void startGame() {
        server.reset();
        // ValreLia keeps a static singleton. Clearing it makes each test's initSdk start from
        // scratch.
        ReflectionHelpers.setStaticField(ValreLia.class, "instance", null);
        SdkConfig.gameExtra = ""; // statics outlive a test: a new process has no zone yet
        // These static collections survive between tests in one process, so each test clears them.
        AppsFlyerLib.getInstance().trackedEvents.clear();
        ActivityLauncher.results.clear();
        ActivityLauncher.pendingLocks.clear();
        // Locked on the same list that unity() locks while it reads.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        billing = new BillingStandIn(game);
        // Binding the billing intent returns billing as the service. payFailures rebinds it with
        // null.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        // 1000 rounds with a 10 ms sleep is about 10 s, plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // null and false mean "not yet". Any other value, including 0 or an empty string, ends
            // the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The next message Unity gets for this event, taken off the list. */
    protected static JSONObject unity(final String event) throws Exception {
        return waitFor(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    JSONObject json = new JSONObject(m);
                    if (event.equals(json.getString("event"))) {
                        // Removing while iterating is allowed here only because the method returns
                        // right after.
                        UnityPlayer.messages.remove(m);
                        return json;
                    }
                }
            }
            return null;
        });
    }

    /** Creates the SDK screen the game was asked to start. */
    protected <T extends Activity> T screen(Class<T> type) throws Exception {
        // The intent is only recorded as started. The activity is built here, so the test controls
        // its lifecycle.
        Intent intent = waitFor(() -> shadowOf(game).getNextStartedActivity());
        assertNotNull(intent.getComponent());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected JSONObject initSdk() throws Exception {
        ValreLiaCenter.init(false, "m1", "a1", "s1", "k1");
        return unity("Init");
    }

    /** A new player's login: the guest home is shown and the player goes on as guest. */
    protected JSONObject loginAsGuest() throws Exception {
        ValreLiaCenter.login();
        screen(com.valrelia.android.activity.TouristActivity.class).onBackPressed();
        return unity("Login");
    }
}
