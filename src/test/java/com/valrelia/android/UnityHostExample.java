/*
 * Plays the game's side of a whole session against ValreLiaCenter in a fixed order: init, guest
 * login, login check, user info, zone notice, role creation, a purchase, an event and logout.
 * After each call that answers the game, it reads Unity's reply. The zone and role steps wait for
 * the server to record them instead, and the purchase is finished by hand through the pay screen's
 * activity result.
 */
package com.valrelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.valrelia.android.activity.ForeignPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: does a Unity game's part and no more, and prints each message Unity receives.
 * Run with: mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class UnityHostExample extends SdkTestBase {
    @Test
    public void run() throws Exception {
        initSdk();
        String uid = new JSONObject(loginAsGuest().getString("data")).getString("uid");
        ValreLiaCenter.checkLogin();
        unity("IsLogin");
        ValreLiaCenter.getUserInfo();
        unity("GetUserInfo");
        ValreLiaCenter.notifyZone("1", "Zone 1", "role-key", "extra");
        waitFor(() -> !server.zones.isEmpty());
        ValreLiaCenter.createRole("r1", "Hero");
        waitFor(() -> !server.roles.isEmpty());
        ValreLiaCenter.pay(uid, "role1", "Hero", "1", 100, 10, "out-1", "gem.pack", "Gems", "");
        Activity pay = screen(ForeignPayActivity.class);
        waitFor(() -> shadowOf(pay).getLastIntentSenderRequest());
        // onActivityResult is protected on Activity, so it is called by reflection. It gets
        // request code 1001 and billing's result code and data, as if the purchase screen had
        // returned.
        ReflectionHelpers.callInstanceMethod(Activity.class, pay, "onActivityResult",
                ClassParameter.from(int.class, 1001), ClassParameter.from(int.class, billing.resultCode()),
                ClassParameter.from(android.content.Intent.class, billing.purchaseResult()));
        unity("Pay");
        ValreLiaCenter.trackEvent("level_up");
        ValreLiaCenter.logout();
        unity("Logout");
        System.out.println("Unity got " + UnityPlayer.messages.size() + " unread messages");
    }
}
