/*
 * Runs Facebook login and Facebook account binding for one activity and reports the outcome
 * through LoginCallback. Two CallbackManagers are registered on the shared LoginManager: one sends
 * results to the server login call, the other binds the stored tourist account.
 * handleActivityResult chooses which manager receives the activity result from the isLogin flag. A
 * click first checks the platform status, may go through a permission request under code 2213, and
 * then starts the read-permission login.
 */
package com.valrelia.android.login.loginImp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valrelia.android.core.ApiClient;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.login.LoginDispatcher;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ProgressDialogUtils;
import com.valrelia.android.utils.PlayServicesUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.ConfirmDialog;

import java.util.Arrays;

/**
 * facebook 登录统一类
 */
public class FacebookLoginImpl {
    // 登陆的回调管理
    private CallbackManager loginCallbackManager;
    // 绑定账号的回调管理
    private CallbackManager bindCallbackManager;
    // 平台类型
    private final int platformType = 2;
    /**
     * The same activity is used for dialogs, toasts, SDK calls and the tourist store.
     */
    private FragmentActivity activity;
    // 平台登录初始化状态
    private boolean initialized = false;
    // 回调接口
    private LoginDispatcher.LoginCallback listener;

    public FacebookLoginImpl(FragmentActivity activity, LoginDispatcher.LoginCallback listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * 检测平台是否正常
     */
    private void checkAndLogin() {
        // Status 1 goes through the permission path with request code 2213, status 0 logs in
        // directly, and any other status does nothing.
        int status = PlayServicesUtils.getStatus(activity);
        if (status == 1) {
            handlePermissionRequest(2213);
        } else if (status == 0) {
            doLogin();
        }
    }

    /**
     * 执行登陆操作
     */
    private void doLogin() {
        // The callbacks must be registered before the login UI opens, or its result would have no
        // handler; doBeforeLogin runs before the login starts.
        initCallbacks(activity);
        listener.doBeforeLogin();
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * 注销,如果之前平台没有登陆则不需要注销
     */
    public void logout() {
        // initCallbacks also makes sure the SDK is initialized before the current token is read.
        // Logout runs only when an unexpired token exists.
        initCallbacks(activity);
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * 获取平台权限
     *
     * @param requestCode
     */
    public void handlePermissionRequest(int requestCode) {
        // When the problem is resolvable, login goes ahead directly. Otherwise an error dialog is
        // shown for 2213, and its outcome comes back through handleActivityResult.
        if (PlayServicesUtils.isUserResolvable(activity, requestCode)) {
            doLogin();
        } else {
            PlayServicesUtils.showErrorDialog(activity, requestCode);
        }
    }


    /**
     * facebook登陆时，登陆回调结果的管理
     *
     * @param activity
     */
    public void initCallbacks(FragmentActivity activity) {
        // Runs once per instance. Both managers are registered on the singleton LoginManager, and
        // whichever manager receives onActivityResult decides whether the login or the bind
        // callback runs.
        if (!initialized) {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity.getApplicationContext());
            }
            loginCallbackManager = CallbackManager.Factory.create();
            bindCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(loginCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        public void handleLoginResult(LoginResult loginResult) {
                            if (loginResult != null) {
                                // The server login gets the Facebook user id and token, with empty
                                // strings in the next two slots and platform 2.
                                ApiClient.login(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken(), "", "", platformType, new SimpleTaskCallBackListener(FacebookLoginImpl.this.activity) {
                                    @Override
                                    public void onFailed(Bundle bundle) {
                                        // The progress dialog is dismissed before the listener is
                                        // told, in both outcomes.
                                        ProgressDialogUtils.dismiss();
                                        listener.doAfterLoginFail(bundle, platformType);
                                    }

                                    @Override
                                    public void onSuccess(Bundle bundle) {
                                        ProgressDialogUtils.dismiss();
                                        listener.doAfterLoginSuccess(bundle, platformType);
                                    }
                                });
                            } else {
                                // A null result only shows a toast; the listener gets no failure
                                // call.
                                ToastUtils.show(FacebookLoginImpl.this.activity, FacebookLoginImpl.this.activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                            }
                        }

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleLoginResult(loginResult);
                        }

                        @Override
                        public void onCancel() {
                            ToastUtils.show(FacebookLoginImpl.this.activity, FacebookLoginImpl.this.activity.getString(ResourceIds.StringIds.loginCancelled));
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            ToastUtils.show(FacebookLoginImpl.this.activity, FacebookLoginImpl.this.activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                            LogUtils.printExceptionStackTrace(exception);
                            // After an error, logout clears any valid token so the next attempt
                            // starts clean.
                            logout();
                        }
                    });

            LoginManager.getInstance().registerCallback(bindCallbackManager, new FacebookCallback<LoginResult>() {
                public void handleLoginResult(LoginResult loginResult) {
                    if (loginResult != null) {
                        // The tourist token is read when the result arrives, and the server is
                        // asked to bind that tourist account to this Facebook token.
                        TouristUser touristStore = new TouristUser(FacebookLoginImpl.this.activity);
                        TouristUserParceable user = touristStore.getTouristUser();
                        ApiClient.bindAccount(user.access_token, loginResult.getAccessToken().getToken(), "", "", platformType, new SimpleTaskCallBackListener(FacebookLoginImpl.this.activity) {
                            @Override
                            public void onFailed(Bundle params) {
                                ProgressDialogUtils.dismiss();
                                listener.doAfterLoginFail(params, platformType);
                            }

                            @Override
                            public void onSuccess(Bundle bundle) {
                                ProgressDialogUtils.dismiss();
                                listener.doAfterLoginSuccess(bundle, platformType);
                            }
                        });
                    } else {
                        ToastUtils.show(FacebookLoginImpl.this.activity, FacebookLoginImpl.this.activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                    }
                }

                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleLoginResult(loginResult);
                }

                @Override
                public void onCancel() {
                    ToastUtils.show(FacebookLoginImpl.this.activity, FacebookLoginImpl.this.activity.getString(ResourceIds.StringIds.loginCancelled));
                }

                @Override
                public void onError(FacebookException exception) {
                    ToastUtils.show(FacebookLoginImpl.this.activity, FacebookLoginImpl.this.activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                    LogUtils.printExceptionStackTrace(exception);
                    logout();
                }
            });
            // Set only after both registrations, so a later call does not register the callbacks
            // again.
            initialized = true;
        }
    }

    /**
     * 平台点击按钮，自动登陆
     *
     * @param isLogin 是否需要显示登陆提示框
     * @param view
     */
    public void bindLoginClick(final boolean isLogin, View view) {

        // Replaces any click listener already on the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogin) {
                    // With isLogin, login waits for the dialog's confirm button, and cancel does
                    // nothing; without it, the click logs in at once.
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity, true);
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {

                            checkAndLogin();
                        }
                    });
                    confirmDialog.show();
                    // The message is set after show().
                    confirmDialog.setMessage(activity.getString(ResourceIds.StringIds.loginConfirmMessage));
                } else {

                    checkAndLogin();
                }
            }
        });
    }

    /**
     * A result other than 2213 goes to the login manager when isLogin is set and to the bind
     * manager otherwise; it is skipped when initCallbacks has not run.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean isLogin) {
        if (loginCallbackManager != null && isLogin && requestCode != 2213) {
            loginCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (bindCallbackManager != null && !isLogin && requestCode != 2213) {
            bindCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 2213) {
            if (resultCode == 1202) {
                // 获取权限成功,可以登陆
                doLogin();
            } else if (resultCode == 1203) {
                // 获取权限失败,不可以登陆
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.permissionDenied));
            }
            // Only 2213 returns true; results forwarded to a manager fall through to false.
            return true;
        }
        return false;
    }
}
