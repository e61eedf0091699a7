/*
 * Routes the login and account-bind flows to a Google handler and a Facebook handler that share
 * one activity and one LoginCallback. Click bindings, logout requests and activity results are
 * forwarded by integer platform codes. Results go to the Google handler first, and the Facebook
 * handler sees them only when Google declines.
 */
package com.valrelia.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valrelia.android.login.loginImp.FacebookLoginImpl;
import com.valrelia.android.login.loginImp.GoogleLoginImpl;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.UserParcelable;

/**
 * 多平台登陆管理类
 * 管理的平台: Google, Facebook
 */
public class LoginDispatcher {
    private FacebookLoginImpl facebookLogin;
    private GoogleLoginImpl googleLogin;

    /**
     * Both handlers are built at once. Neither sets up its SDK client until a click, a logout or a
     * login runs.
     */
    public LoginDispatcher(FragmentActivity activity, LoginCallback listener) {
        facebookLogin = new FacebookLoginImpl(activity, listener);
        googleLogin = new GoogleLoginImpl(activity, listener);
    }

    /**
     * 某个平台退出
     *
     * @param type 1: Google, 2: Facebook
     */
    public void logoutByType(int type) {
        // These codes match the platformType constants of GoogleLoginImpl (1) and
        // FacebookLoginImpl (2); any other value does nothing.
        if (type == 1) {
            googleLogin.logout();
        } else if (type == 2) {
            facebookLogin.logout();
        }
    }

    /**
     * 退出上次登陆的平台
     */
    public void logoutLastPlatform(FragmentActivity activity) {
        // Reads the platform code saved with the last platform login through a new LoginUser; a
        // code other than 1 or 2 logs nothing out.
        LoginUser loginUser = new LoginUser(activity);
        UserParcelable userParcelable = loginUser.getUser();
        if (userParcelable.platform == 1) {
            googleLogin.logout();
        } else if (userParcelable.platform == 2) {
            facebookLogin.logout();
        }
    }


    /**
     * 绑定各平台登陆控件的点击事件
     * 每个控件绑定所属平台的点击事件
     * @param isLogin
     * @param type 0: Facebook, 1: Google
     * @param view
     */
    public void bindLoginClick(boolean isLogin, int type, View view) {
        // Any other type leaves the view's click listener as it was.
        if (type == 0) {
            facebookLogin.bindLoginClick(isLogin, view);
        } else if (type == 1) {
            googleLogin.bindLoginClick(isLogin, view);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data ,boolean isLogin) {
        // The || short-circuits: Google claims request codes 10086 and 2212, and Facebook only
        // sees the others. Facebook returns true only for 2213, so a false result can still mean
        // that a Facebook callback manager received the data.
        return googleLogin.handleActivityResult(requestCode, resultCode, data, isLogin) || facebookLogin.handleActivityResult(requestCode, resultCode, data, isLogin);
    }

    /**
     * 登陆及绑定帐号的回调接口
     */
    public interface LoginCallback {
        /**
         * 登陆之前
         */
        void doBeforeLogin();

        /**
         * 登陆返回错误的信息
         * @param bundle
         * @param platformType
         */
        void doAfterLoginFail(Bundle bundle, int platformType);

        /**
         * 登陆成功信息
         * @param bundle
         * @param platformType
         */
        void doAfterLoginSuccess(Bundle bundle, int platformType);
    }
}
