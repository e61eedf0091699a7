/*
 * Keeps one process-wide holder for the stored user records: the platform login user, the tourist
 * user, an account store and the third-party user store. getInstance creates the holder, and init
 * must then run with a Context, because every save, update, clear and restore call goes to a store
 * that stays null until init. saveAuthWithPlatform and saveLoginResult each build a fresh
 * UserParcelable from a ValreLiaAuth and write it to the platform store. updateSession instead
 * reads the stored user back and changes only its tokens and profile fields.
 */
package com.valrelia.android.helper;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.ThirdPartyUserStore;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.UserParcelable;

public class LoginSessionManager {
    /**
     * Stays null until the first getInstance call; after that it is never replaced.
     */
    private static LoginSessionManager instance;
    private Context context;
    // 记录sdk平台的登陆用户信息
    private LoginUser platformStore;
    // 记录sdk的游客用户信息
    private TouristUser touristStore;
    private AccountStore accountStore;
    // 记录sdk对接第三方后的用户信息
    private ThirdPartyUserStore thirdPartyStore;

    /**
     * Uses double-checked locking: the unlocked check skips the monitor once the instance exists,
     * and the second check inside the lock stops two racing threads from each building one.
     */
    public static LoginSessionManager getInstance() {
        if (instance == null) {
            synchronized (LoginSessionManager.class) {
                if (instance == null) {
                    instance = new LoginSessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any other method, because the four stores are only created here. Calling it
     * again replaces every store with a new one bound to the new context. It returns the static
     * instance, so getInstance().init(ctx) can be chained.
     */
    public LoginSessionManager init(Context context) {
        synchronized (LoginSessionManager.class) {
            this.context = context;
            platformStore = new LoginUser(this.context);
            touristStore = new TouristUser(this.context);
            accountStore = new AccountStore(this.context);
            thirdPartyStore = new ThirdPartyUserStore(this.context);
        }
        return instance;
    }

    /**
     * 保存当前第三方平台登陆的用户信息
     */
    public void saveAuthWithPlatform(ValreLiaAuth kAuth, int platform) {
        // Only non-empty strings from kAuth are copied, so an empty or null value leaves the field
        // of the fresh UserParcelable at its default.
        UserParcelable user = new UserParcelable();
        if (!TextUtils.isEmpty(kAuth.uid)) {
            user.uid = kAuth.uid;
        }
        if (!TextUtils.isEmpty(kAuth.nickname)) {
            user.nickname = kAuth.nickname;
        }
        if (!TextUtils.isEmpty(kAuth.avatar)) {
            user.avatar = kAuth.avatar;
        }
        if (!TextUtils.isEmpty(kAuth.s_avatar)) {
            user.s_avatar = kAuth.s_avatar;
        }
        if (!TextUtils.isEmpty(kAuth.third_accessKey)) {
            user.third_accessKey = kAuth.third_accessKey;
        }
        if (!TextUtils.isEmpty(kAuth.access_token)) {
            user.access_token = kAuth.access_token;
        }
        // The platform code given here is what LoginDispatcher.logoutLastPlatform reads back: 1
        // selects Google and 2 selects Facebook.
        user.platform = platform;
        // From here on, fields are set unconditionally. refresh_token prefers third_accessKey and
        // falls back to access_token: an empty third key with access_token "a1" gives
        // refresh_token "a1".
        user.last_login_time = ApiConfig.getTimestamp();
        // 用户sdk token
        user.refresh_token = TextUtils.isEmpty(user.third_accessKey) ? user.access_token : user.third_accessKey;
        // The expiry is the current timestamp plus the fixed 15552000000, and never comes from
        // kAuth; getTimestamp is read a second time, so it can differ slightly from
        // last_login_time.
        user.expire_in = ApiConfig.getTimestamp() + 15552000000L;
        // 第三方平台获取的username和nickname是一样
        user.username = user.nickname;

        // updateSession later reads this record back through getUser and patches it.
        platformStore.save(user);
    }

    /**
     * 保存登陆的用户sdk信息
     */
    public void saveLoginResult(ValreLiaAuth kAuth, String username, String original_password) {
        // kAuth must not be null. uid is copied only when non-empty, but username and nickname are
        // copied whenever non-null, so an empty string is stored for those two.
        UserParcelable user = new UserParcelable();
        if (!TextUtils.isEmpty(kAuth.uid)) {
            user.uid = kAuth.uid;
        }
        if (username != null) {
            user.username = username;
        }

        if (kAuth.nickname != null) {
            user.nickname = kAuth.nickname;
        }
        //KOMOE平台的accesstoken
        user.access_token = kAuth.access_token;
        // Here refresh_token always mirrors access_token, unlike saveAuthWithPlatform, which may
        // use third_accessKey.
        user.refresh_token = kAuth.access_token;
        // The expiry strings go through Long.valueOf, so non-numeric text throws
        // NumberFormatException, and nothing here catches it; null or empty text leaves the
        // default value.
        if (!TextUtils.isEmpty(kAuth.expire_in)) {
            user.expire_in = Long.valueOf(kAuth.expire_in);
        }
        if (!TextUtils.isEmpty(kAuth.long_expire_in)) {
            user.long_expire_in = Long.valueOf(kAuth.long_expire_in);
        }
        // The avatars are copied even when null or empty, which overwrites nothing on this fresh
        // object but stores null as it is.
        user.avatar = kAuth.avatar;
        user.s_avatar = kAuth.s_avatar;
        if (original_password != null) {
            user.original_password = original_password;
//            直接保存原密码
            user.password = original_password;
        }
        user.last_login_time = ApiConfig.getTimestamp();

        platformStore.save(user);
    }

    /**
     * Patches the stored user instead of building a new one, so uid, username and platform from
     * the earlier save survive. A null kAuth keeps the stored nickname and avatars; a non-null
     * kAuth overwrites them, even with null values.
     */
    public void updateSession(UserParcelable userNew, ValreLiaAuth kAuth) {
        UserParcelable user = platformStore.getUser();
        user.access_token = userNew.access_token;
        user.refresh_token = userNew.access_token;
        user.expire_in = userNew.expire_in;
        user.long_expire_in = userNew.long_expire_in;
        user.last_login_time = ApiConfig.getTimestamp();
        if (kAuth != null) {
            user.nickname = kAuth.nickname;
            user.avatar = kAuth.avatar;
            user.s_avatar = kAuth.s_avatar;
        }
        platformStore.save(user);
    }

    /**
     * 清空用户信息
     */
    public void clearPlatformSession() {
        // Only the platform store is cleared; the tourist and third-party records stay.
        platformStore.clear();
    }

    /**
     * 将提供sdk对接的用户信息保存
     */
    public void saveThirdPartySession(UserParcelable currentUser, ValreLiaAuth kAuth) {
        // Hands the current user and the auth result to the third-party store as they are;
        // restoreThirdPartySession reverses this through the same store.
        thirdPartyStore.save(currentUser, kAuth);
    }

    /**
     * 清空用户信息
     */
    public void clearTouristSession() {
        // Clears only the tourist record; the platform login record is untouched.
        touristStore.clear();
    }

    /**
     * 恢复提供sdk对接的用户信息
     */
    public void restoreThirdPartySession(UserParcelable currentUser, ValreLiaAuth kAuth) {
        // Reads back what saveThirdPartySession stored into the objects passed in.
        thirdPartyStore.restore(currentUser, kAuth);
    }
}
