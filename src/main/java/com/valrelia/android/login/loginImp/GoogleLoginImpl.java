/*
 * Runs Google sign-in for login and for binding the stored tourist account, and reports the
 * outcome through LoginCallback. A click checks the platform status, may go through a permission
 * request under code 2212, and then starts the sign-in intent with request code 10086.
 * handleActivityResult sends that result to the login or the bind handler depending on isLogin.
 * logout signs out on a background thread and sets logoutPending. doLogin polls that flag for up
 * to three seconds, so sign-in does not start while a sign-out is still pending.
 */
package com.valrelia.android.login.loginImp;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.valrelia.android.core.ApiClient;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.login.LoginDispatcher.LoginCallback;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.utils.ProgressDialogUtils;
import com.valrelia.android.utils.PlayServicesUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.ConfirmDialog;

/**
 * Google 登录统一类
 */
public class GoogleLoginImpl {
    /**
     * Null until initClient first runs; the logout thread waits for it to exist.
     */
    private GoogleSignInClient signInClient;
    private final int platformType = 1;
    private FragmentActivity activity;
    /**
     * The logout thread uses this as its loop flag, and it is true once signOut has been called. A
     * finished sign-in also resets it.
     */
    private boolean signingIn = true;
    private LoginCallback listener;
    private boolean initialized = false;//运行环境是否进行了相关的初始化工作
    /**
     * Set by logout and cleared by its thread or by a finished sign-in; waitForLogoutComplete
     * polls it.
     */
    private boolean logoutPending = false;//注销进行中


    public GoogleLoginImpl(FragmentActivity activity, LoginCallback listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Google Play Service需要获取特定的服务权限
     *
     * @param requestCode
     */
    private void handlePermissionRequest(int requestCode) {
        if (PlayServicesUtils.isUserResolvable(activity, requestCode)) {
            doLogin();
        } else {
            PlayServicesUtils.showErrorDialog(activity, requestCode);
        }
    }


    /**
     * 处理登陆结果
     *
     * @param completedTask Google登陆成功后返回的用户帐号信息
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        // A successful task clears both flags, which also releases any waitForLogoutComplete still
        // polling.
        if (completedTask.isSuccessful()) {
            signingIn = false;
            logoutPending = false;
            try {
                // getResult can throw ApiException; the catch only prints the trace, and the
                // listener is not called.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);
                if (account != null) {
                    // 向KOMOE服务器登陆该帐号
                    ApiClient.login(account.getId(), "", account.getServerAuthCode(), "", platformType, new SimpleTaskCallBackListener(activity) {
                        @Override
                        public void onFailed(Bundle bundle) {
                            listener.doAfterLoginFail(bundle, platformType);
                        }

                        @Override
                        public void onSuccess(Bundle params) {
                            listener.doAfterLoginSuccess(params, platformType);
                        }
                    });
                } else {
                    ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed));
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            // On failure the progress dialog is dismissed, and the toast adds the task's exception
            // message to the failure text.
            ProgressDialogUtils.dismiss();
            Exception e = completedTask.getException();
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed) + "（" + e.getMessage() + "）");
        }
    }

    /**
     * 检测平台是否正常
     */
    private void checkAndLogin() {
        // Status 1 goes through the permission path with 2212, status 0 logs in directly, and any
        // other value does nothing.
        int status = PlayServicesUtils.getStatus(activity);
        if (status == 1) {
            handlePermissionRequest(2212);
        } else if (status == 0) {
            doLogin();
        }
    }


    /**
     * 处理绑定帐号结果
     *
     * @param completedTask
     */
    private void handleBindResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        if (completedTask.isSuccessful()) {
            signingIn = false;
            logoutPending = false;
            try {
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);
                if (account != null) {
                    // Binding uses the tourist token stored at this moment together with the
                    // Google server auth code.
                    TouristUser touristStore = new TouristUser(activity);
                    TouristUserParceable user = touristStore.getTouristUser();
                    ApiClient.bindAccount(user.access_token, "", account.getServerAuthCode(), "", platformType, new SimpleTaskCallBackListener(activity) {
                        @Override
                        public void onFailed(Bundle params) {
                            listener.doAfterLoginFail(params, platformType);
                        }

                        @Override
                        public void onSuccess(Bundle bundle) {
                            listener.doAfterLoginSuccess(bundle, platformType);
                        }
                    });
                } else {
                    ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed));
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            ProgressDialogUtils.dismiss();
            Exception e = completedTask.getException();
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed) + "（" + e.getMessage() + "）");
        }
    }

    /**
     * 执行登陆操作
     */
    private void doLogin() {
        GoogleApiAvailability google = GoogleApiAvailability.getInstance();
        // Any code other than SUCCESS only shows a toast with that code; the listener is not
        // called.
        int code = google.isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS) {
            initClient(activity);
            listener.doBeforeLogin();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is posted to the UI thread, so it shows even when
                    // doLogin is not running on it.
                    ProgressDialogUtils.show(activity, null, ResourceIds.StringIds.loginProgress, true, false);
                }
            });
            // This blocks the current thread, for up to about 3 seconds, before the sign-in intent
            // starts.
            waitForLogoutComplete();

            Intent signInIntent = signInClient.getSignInIntent();
            // handleActivityResult matches 10086 to route the result.
            activity.startActivityForResult(signInIntent, 10086);
        } else {
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.playServicesUnavailable) + "（" + code + "）");
        }
    }

    /**
     * 等待登出google平台成功
     */
    private void waitForLogoutComplete() {
        // Checks every 200 ms and stops once 3000 ms have passed, so the wait is about 15 sleeps
        // at most; if nothing is pending it returns at once.
        final long MAX_WAIT_MILLIS = 3000;
        final long startTimeMills = System.currentTimeMillis();
        while (logoutPending) {
            SystemClock.sleep(200L);
            final long elapsedTimeMills = System.currentTimeMillis() - startTimeMills;
            if (elapsedTimeMills >= MAX_WAIT_MILLIS) break;
        }
    }

    /**
     * 注销平台
     */
    public void logout() {
        // Set before the thread starts, so a doLogin right after this call already sees a sign-out
        // as pending.
        logoutPending = true;
        new Thread() {
            @Override
            public void run() {
                initClient(activity);
                // The loop retries every 300 ms until signInClient exists, then calls signOut
                // once. logoutPending clears as soon as the call is made, without waiting for the
                // returned Task.
                signingIn = false;
                while (!signingIn) {
                    if (signInClient != null) {
                        signInClient.signOut();
                        signingIn = true;
                    }
                    if (!signingIn) SystemClock.sleep(300);
                }
                logoutPending = false;
            }
        }.start();
    }

    /**
     * 设置登陆的参数
     *
     * @param activity
     */
    public void initClient(FragmentActivity activity) {
        if (!initialized) {
            // The server client id comes from a string resource. requestServerAuthCode is what
            // makes getServerAuthCode return a value in the result handlers.
            String serverClientId = activity.getString(ResourceIds.StringIds.serverClientId);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("email"), new Scope(Scopes.PROFILE))
                    .requestServerAuthCode(serverClientId)
                    .requestEmail()
                    .build();
            GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    ToastUtils.show(GoogleLoginImpl.this.activity, GoogleLoginImpl.this.activity.getString(ResourceIds.StringIds.playServicesUnavailable) + "（" + connectionResult.getErrorCode() + "）");
                }
            };
            // Created only once, so later calls with a different activity keep the first client.
            signInClient = GoogleSignIn.getClient(activity, gso);
            initialized = true;
        }
    }

    /**
     * 平台登陆
     *
     * @param isLogin 是否需要显示登陆提示框
     * @param view
     */
    public void bindLoginClick(final boolean isLogin, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With isLogin, login waits for the dialog's confirm button; otherwise the click
                // logs in at once.
                if (isLogin) {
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
                    confirmDialog.setMessage(activity.getString(ResourceIds.StringIds.loginConfirmMessage));
                } else {

                    checkAndLogin();
                }
            }
        });
    }

    /**
     * 10086 carries the sign-in result and 2212 the permission outcome, and both return true. Any
     * other code returns false, so LoginDispatcher passes it on to Facebook.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean isLogin) {
        if (requestCode == 10086) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (isLogin) {
                handleSignInResult(task);
            } else {
                // bind account
                handleBindResult(task);
            }
            return true;
        } else if (requestCode == 2212) {
            // Result codes other than 1202 and 1203 are claimed but do nothing.
            if (resultCode == 1202) {
                // 获取权限成功,可以登陆
                doLogin();
            } else if (resultCode == 1203) {
                // 获取权限失败,不可以登陆
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.permissionDenied));
            }
            return true;
        } else {
            return false;
        }
    }
}
