package com.valrelia.android.model;

/** A logged-in account as stored by LoginUser; times are epoch millis. */
public class UserParcelable {
    public String uid;
    public String username;
    public String nickname;
    public String password;
    public String original_password;
    public String access_token;
    public String refresh_token;
    public String third_accessKey;
    public String avatar;
    public String s_avatar;
    /**
     * ActivityLauncher.userJson sends this as a number, unlike the tourist one.
     */
    public long expire_in;
    public long long_expire_in;
    public long last_login_time;
    // 1: Google, 2: Facebook, 0: SDK account
    public int platform;
}
