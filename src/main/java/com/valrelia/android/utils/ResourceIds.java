/*
 * Fills the static int fields of the nested classes with resource ids looked up by name in the
 * app's package, so SDK code can use them without compile-time ids. init must run before any of
 * these fields is read; until then each one is 0. init also keeps the context in a public static
 * field.
 */
package com.valrelia.android.utils;

import android.content.Context;

import com.calravik.hcgp.resources.R;

import java.lang.reflect.Field;
import java.util.Locale;

/** Resource ids resolved by field name at run time (string and id names as given, file names in snake_case). */
public class ResourceIds {
    public static Context context;

    public static void init(Context ctx) {
        context = ctx;
        // StringIds and string are both resolved as type "string", so their field names must match
        // string resource names exactly.
        resolve(ctx, StringIds.class, "string");
        resolve(ctx, string.class, "string");
        resolve(ctx, LayoutRes.class, "layout");
        resolve(ctx, IdRes.class, "id");
        resolve(ctx, DrawableRes.class, "drawable");
        resolve(ctx, AnimationIds.class, "anim");
        // This is set after the resolve calls, which would otherwise overwrite it. resolve also
        // looks up a string named "serverClientId", and this line replaces that result with the
        // compiled id.
        StringIds.serverClientId = R.string.default_web_client_id;
    }

    private static void resolve(Context ctx, Class<?> c, String type) {
        for (Field f : c.getDeclaredFields()) {
            // Only int fields are set; fields of any other type are skipped.
            if (f.getType() != int.class) continue;
            String name = f.getName();
            if (!type.equals("string") && !type.equals("id")) {
                // For layout, drawable and anim fields the camelCase name becomes snake_case. For
                // example, agreementLayout becomes "agreement_layout", dialogIcon becomes
                // "dialog_icon" and backEnter becomes "back_enter".
                name = name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
            }
            try {
                // getIdentifier returns 0 when no resource has that name, so a field whose name
                // matches nothing holds 0 and nothing fails here. The null target works because
                // every field is static.
                f.setInt(null, ctx.getResources().getIdentifier(name, type, ctx.getPackageName()));
            } catch (IllegalAccessException e) {
                // An access failure is rethrown unchecked, which stops init.
                throw new IllegalStateException(e);
            }
        }
    }

    public static class StringIds {
        public static int accountBindTitle, agreementLink, agreementRequired, bindConflictMessage,
                bindSuccessTitle, cannotGoBack, captchaFailed, confirm, confirmBindMessage, exitGameMessage,
                facebookLoginFailed, googleLoginFailed, googlePayUnsupported, inputRequired, itemAlreadyOwned,
                loginCancelled, loginConfirmMessage, loginFailedPrefix, loginProgress, loginRequired, loginSuccess,
                logoutTips, networkDialogMessage, networkDialogTitle, networkError, notLoggedInMessage,
                notLoggedInTitle, orderFailed, orderFailedWithCode, payCancelled, payFailed, payProcessing,
                permissionDenied, phoneBindTitle, playServicesUnavailable, requestFailed,
                serverClientId, smsCodeFailedPrefix, smsCodeSent, storeLaunchFailed, zoneNotNotified;
    }

    /** Server error texts (ErrorCodeMap). */
    public static class string {
        public static int error1100, error1101, error1102, error1103, error1104, error1105, error1106, error1107,
                error1108, error1109, error1110, error1112, error1201, error1202, error1203, error1204, error1205,
                error1206, error1207, error1208, error1209, error1210, error1211, error1212, error1213, error1214,
                error1215, error1216, error1217, error1218, error1219, error1220, error1221, error1251, error1252,
                error1253, error1254, error1255;
    }

    public static class LayoutRes {
        public static int agreementLayout, countryCodeItem, exitLayout, foreignPay, touristActivity;
    }

    public static class IdRes {
        /**
         * These field names are used unchanged as view id names; for example, backButton looks up
         * the id "backButton".
         */
        public static int accountBindButton, accountBindPanel, accountInput, accountInputRow, accountListParent,
                accountListSwitch, accountPasswordInput, agreeLayout, agreementBack, backButton, bindPanel,
                bindSuccessConfirm, bindSuccessHint, bindSuccessLayout, bindSuccessPanel, bindSuccessText,
                changeAccountText, clearConfirmPassword, clearInputButton, clearNewPassword,
                clearPhonePassword, closeButton, confirmPasswordInput, countryCodeAnchor, countryCodeItemText,
                countryCodeText, countryPicker, exitAvatar, exitCancel, exitConfirm, exitMessage, exitRoot,
                facebookLogin, forgotPassword, formContainer, googleLogin, logoutText, newPasswordInput,
                passwordDonePanel, passwordPanel, payLoading, phoneBindButton, phoneBindPanel, phoneInput,
                phonePasswordInput, sendCodeButton, skipButton, smsCodeInput, submitPasswordButton,
                switchToRegister, titleText, touristBindButton, touristHomePanel, touristNameText,
                touristNickname, touristPayPanel, upgradeButton;
    }

    public static class DrawableRes {
        public static int dialogIcon;
    }

    public static class AnimationIds {
        /**
         * These are looked up as anim resources; for example, forwardEnter becomes
         * "forward_enter".
         */
        public static int backEnter, backExit, forwardEnter, forwardExit;
    }
}
