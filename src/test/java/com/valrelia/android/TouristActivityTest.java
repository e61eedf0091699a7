/*
 * Tests TouristActivity, the guest screen that ValreLiaCenter.login opens, by typing into and
 * clicking its views by id. It then checks the toasts shown, the "Login" event Unity receives and
 * what the server helper recorded. The cases cover phone binding with an SMS code, setting a
 * password afterwards, binding by account name, Google and Facebook binding, the saved-account
 * popup, country picking, captcha loading and resending failed reports at the next init. Because
 * the login call stays open while the screen does, endLogin ends any login a test leaves open.
 */
package com.valrelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.activity.ValreLiaAgreementActivity;
import com.valrelia.android.helper.ActivityLauncher;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.PrefsHelper;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.StringIds;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The tourist screen's jobs: bind an account or phone, set a password, saved accounts, pickers, reports. */
public class TouristActivityTest extends SdkTestBase {
    /**
     * Preference key under which reports that could not be sent are kept until a later init
     * resends them.
     */
    private static final String CACHE = "collectApi_params_cache";
    /**
     * The TouristActivity under test; set by home or by screen, and read by endLogin after each
     * test.
     */
    private TouristActivity act;

    @Test
    public void bindPhoneWithSmsCode() throws Exception {
        phoneForm("912345678");
        // A wrong code goes first, so the server's refusal toast is seen before the real code is
        // tried.
        type(IdRes.smsCodeInput, "000000");
        click(IdRes.phoneBindButton);
        toast(ResourceIds.string.error1102);
        // server.smsCode returns the code the server issued for that number.
        type(IdRes.smsCodeInput, server.smsCode("912345678"));
        click(IdRes.phoneBindButton);
        waitFor(() -> act.findViewById(IdRes.bindSuccessLayout).isShown());
        act.onBackPressed(); // the bind-success screen stays
        assertFalse(act.isFinishing());
        click(IdRes.bindSuccessConfirm); // logs in with the typed password, not the SMS code
        assertEquals("912345678", new JSONObject(unity("Login").getString("data")).getString("username"));
    }

    @Test
    public void setPasswordAfterPhoneBind() throws Exception {
        phoneForm("912345679");
        type(IdRes.smsCodeInput, server.smsCode("912345679"));
        click(IdRes.phoneBindButton);
        waitFor(() -> act.findViewById(IdRes.bindSuccessLayout).isShown());
        // Mismatched passwords go first, so their toast is seen before the matching pair is
        // submitted.
        type(IdRes.newPasswordInput, "newpass1");
        type(IdRes.confirmPasswordInput, "newpass2");
        click(IdRes.submitPasswordButton);
        toast(ResourceIds.string.error1206);
        type(IdRes.confirmPasswordInput, "newpass1");
        click(IdRes.submitPasswordButton);
        waitFor(() -> act.findViewById(IdRes.passwordDonePanel).isShown());
        // A new login with the new password shows that the server stored it.
        assertEquals("912345679", new JSONObject(launchLogin("912345679", "newpass1")).getString("username"));
    }

    @Test
    public void savedAccountListShowsAndDeletes() throws Exception {
        home();
        // Binding makes "hero" a real account; the launchLogin call that follows logs in with it,
        // so it is saved locally.
        bindAccount("hero", "secret1");
        unity("Login");
        launchLogin("hero", "secret1");
        // Logging out and in again opens a fresh screen that now has a saved account to list.
        ValreLiaCenter.logout();
        unity("Logout");
        ValreLiaCenter.login();
        act = screen(TouristActivity.class);
        click(IdRes.upgradeButton);
        click(IdRes.accountListSwitch);
        ListView list = popupList();
        // In a row, child 0 is the name label and child 1 is the delete button.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("hero", ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(1).performClick();
        // Deleting the only row leaves no stored accounts.
        assertTrue(new AccountStore(act).getAccounts().mUNamepwdMap.isEmpty());
    }

    @Test
    public void pickedCountryReachesTheSmsRequest() throws Exception {
        home();
        click(IdRes.upgradeButton);
        click(IdRes.switchToRegister);
        click(IdRes.countryPicker);
        popupList().performItemClick(null, 4, 0); // +81, Japan: country 392
        type(IdRes.phoneInput, "912345670");
        click(IdRes.sendCodeButton);
        // The server keys SMS codes as "country:phone", so this key shows the picked country's
        // code was sent with the number.
        waitFor(() -> {
            synchronized (server) {
                return server.smsCodes.containsKey("392:912345670");
            }
        });
    }

    @Test
    public void guestHomeLinks() throws Exception {
        home();
        String first = text(IdRes.touristNameText);
        click(IdRes.logoutText); // the session ends, the server makes a new guest, its home opens
        act = screen(TouristActivity.class);
        String second = text(IdRes.touristNameText);
        assertNotEquals(first, second);
        click(IdRes.changeAccountText); // goes on as that guest
        JSONObject login = new JSONObject(unity("Login").getString("data"));
        // The guest name shown is "Guest" followed by the uid, so the Login event must be for the
        // second guest.
        assertEquals(second, "Guest" + login.getString("uid"));
    }

    @Test
    public void agreementLinkOpensAgreement() throws Exception {
        home();
        click(IdRes.upgradeButton);
        click(IdRes.switchToRegister);
        ((ViewGroup) act.findViewById(IdRes.agreeLayout)).getChildAt(1).performClick();
        // Child 1 of the agreement layout is the link; clicking it must start the agreement
        // activity.
        assertEquals(ValreLiaAgreementActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captchaFromServerIntoImageView() throws Exception {
        home();
        // A plain ImageView that is not on the screen is enough for doGetCaptcha to fill.
        ImageView image = new ImageView(act);
        act.doGetCaptcha(image);
        // Polls until a drawable is set, then takes its bitmap. The checks below tie it to the
        // single captcha the server made.
        Bitmap bitmap = waitFor(() -> image.getDrawable() == null ? null
                : ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(80, bitmap.getWidth());
        assertEquals(1, server.captchas.size());
    }

    /**
     * Play services are reported present, so both platform buttons go on to their sign-in screens.
     */
    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void googleBindLogsInTheBoundGuest() throws Exception {
        home();
        // The bind is confirmed in a dialog before the sign-in screen is started for a result.
        long guest = confirmBind(IdRes.googleLogin);
        IntentForResult signIn = waitFor(() -> shadowOf(act).getNextStartedActivityForResult());
        assertEquals(10086, signIn.requestCode);
        // Builds the account JSON that GoogleSignInAccount.zaa takes, carrying the server auth
        // code "g-code-7" that the binding is later checked by.
        String account = new JSONObject().put("id", "g-7").put("serverAuthCode", "g-code-7").put("expirationTime", 0)
                .put("obfuscatedIdentifier", "g-7").put("grantedScopes", new JSONArray()).toString();
        // Returns the sign-in as RESULT_OK, with the account and a success status in the extras
        // the result Intent carries.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // The server must map the key "1:g-code-7" to the guest's uid, and Login must report that
        // same uid.
        loggedInAsBound(guest, "1", "g-code-7");
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void facebookBindLogsInTheBoundGuest() throws Exception {
        home();
        long guest = confirmBind(IdRes.facebookLogin);
        IntentForResult login = waitFor(() -> shadowOf(act).getNextStartedActivityForResult());
        // The login Intent carries the request that the result below has to be built from.
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-7", FacebookSdk.getApplicationId(), "fb-7",
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // LoginClient.Result's createTokenResult is called by reflection to wrap the token for
        // that request.
        Parcelable result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"),
                "createTokenResult", ClassParameter.from(request.getClass(), request),
                ClassParameter.from(AccessToken.class, token));
        shadowOf(act).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        loggedInAsBound(guest, "2", "fb-token-7");
    }

    @Test
    public void googleBindReportsPlayServicesMissing() throws Exception {
        home();
        click(IdRes.upgradeButton);
        click(IdRes.googleLogin);
        // Without the shadow, Play services are not reported present, so confirming the bind
        // dialog leads to a second dialog naming the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the second dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog play = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(play.isShowing());
        assertEquals(game.getString(com.google.android.gms.base.R.string.common_google_play_services_unsupported_text,
                game.getString(com.calravik.hcgp.resources.R.string.app_name)), shadowOf(play).getMessage().toString());
    }

    @Test
    public void failedReportIsResentAtNextInit() throws Exception {
        initSdk();
        // The activate report at init shows reporting works before the server goes offline.
        waitFor(() -> reported("actionname", "activate"));
        // While the server is offline, the tracked event cannot be sent and is stored under CACHE
        // instead.
        server.offline(() -> {
            ValreLiaCenter.trackEvent("offline_event");
            return waitFor(() -> String.valueOf(PrefsHelper.getString(game, CACHE)).contains("offline_event"));
        });
        ReflectionHelpers.setStaticField(ValreLia.class, "instance", null); // the game starts again
        initSdk();
        waitFor(() -> reported("event_type", "offline_event"));
        // After the resend, the cache holds nothing.
        assertTrue(JsonUtils.fromJson(PrefsHelper.getString(game, CACHE)).isEmpty());
    }

    @Test
    public void inputChecksRefuseWithTheirToast() throws Exception {
        home();
        click(IdRes.upgradeButton);
        type(IdRes.accountPasswordInput, "secret1");
        click(IdRes.accountBindButton); // no account name
        toast(StringIds.inputRequired);
        click(IdRes.switchToRegister);
        type(IdRes.phoneInput, "912345678");
        type(IdRes.phonePasswordInput, "phonepw1");
        type(IdRes.smsCodeInput, "123456");
        click(IdRes.phoneBindButton); // the agreement not accepted
        toast(StringIds.agreementRequired);
    }

    @Test
    public void takenAccountNameGetsTheSdkText() throws Exception {
        home();
        bindAccount("hero", "secret1");
        unity("Login");
        ValreLiaCenter.logout();
        unity("Logout");
        ValreLiaCenter.login(); // a new guest
        act = screen(TouristActivity.class);
        // Binding the same name from another guest must show the name-taken toast.
        bindAccount("hero", "secret2");
        toast(ResourceIds.string.error1203);
    }

    @After
    public void endLogin() throws Exception {
        if (act != null && !act.isFinishing()) { // the screen still holds ValreLiaCenter.login's thread
            // Passes null to returnLoginResult to end the pending login, then takes its Login
            // event so the call has finished before the next test.
            ReflectionHelpers.callInstanceMethod(act, "returnLoginResult", ClassParameter.from(JSONObject.class, null));
            unity("Login");
        }
    }

    /** Google Play services present on the device. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context c) {
            // 0 is ConnectionResult.SUCCESS, so the SDK sees Play services as available.
            return 0;
        }
    }

    /** The guest's uid; then upgrade, the platform's button and confirm. */
    private long confirmBind(int button) throws Exception {
        // Reads the guest uid before binding so it can be compared with the Login result
        // afterwards.
        long guest = new TouristUser(act).getTouristUser().uid;
        click(IdRes.upgradeButton);
        click(button);
        // Presses the dialog's positive button to confirm the bind.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return guest;
    }

    /** Unity's Login is the guest's uid, and the server bound the platform's key to that uid. */
    private void loggedInAsBound(long guest, String platform, String value) throws Exception {
        JSONObject login = unity("Login");
        assertEquals(10010, login.getInt("code"));
        assertEquals(String.valueOf(guest), new JSONObject(login.getString("data")).getString("uid"));
        synchronized (server) {
            // thirds maps "platform:value" to the uid that key is bound to.
            assertEquals(String.valueOf(guest), server.thirds.get(platform + ":" + value));
        }
    }

    /** Waits for the toast with the SDK's text. */
    private void toast(int text) throws Exception {
        // Compares against the activity's string for that id, so the test follows whatever text
        // the SDK defines.
        waitFor(() -> act.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean reported(String key, String value) {
        synchronized (server.reports) {
            // Holds the reports list's lock while scanning it.
            return server.reports.stream().anyMatch(r -> value.equals(r.get(key)));
        }
    }

    private ListView popupList() {
        // The content of the latest popup window is the list it shows.
        return (ListView) shadowOf(act.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void phoneForm(String phone) throws Exception {
        home();
        click(IdRes.upgradeButton);
        click(IdRes.switchToRegister);
        type(IdRes.phoneInput, phone);
        click(IdRes.sendCodeButton);
        // the code's arrival clears the form, then the resend countdown starts
        waitFor(() -> !act.findViewById(IdRes.sendCodeButton).isEnabled());
        // Fills the password and ticks the agreement box, child 0 of the agreement layout, so only
        // the SMS code is left to type.
        type(IdRes.phonePasswordInput, "phonepw1");
        ((CheckBox) ((ViewGroup) act.findViewById(IdRes.agreeLayout)).getChildAt(0)).setChecked(true);
    }

    /**
     * SDK init, then login, then the screen login opens.
     */
    private void home() throws Exception {
        initSdk();
        ValreLiaCenter.login();
        act = screen(TouristActivity.class);
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    private void bindAccount(String name, String pwd) throws Exception {
        click(IdRes.upgradeButton);
        type(IdRes.accountInput, name);
        type(IdRes.accountPasswordInput, pwd);
        click(IdRes.accountBindButton);
        // Confirms the bind dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String launchLogin(String name, String pwd) throws Exception {
        // Clears any old result for request 7 first, so the wait below only sees this login's
        // result.
        ActivityLauncher.results.remove(7);
        new ActivityLauncher(act).startLoginWithAccount(7, name, pwd);
        // remove returns null until a result arrives, so waitFor keeps polling; the result is also
        // taken off the map.
        return waitFor(() -> ActivityLauncher.results.remove(7));
    }
}
