/*
 * Runs the SDK's account operations for a caller and returns each outcome as a JSON string whose
 * result field is 1 or -1. Checks that need no screen answer at once from the stored sessions.
 * login, register and exit open a screen and block the caller's thread in await until a result is
 * stored under the caller's pid and the lock registered in pendingLocks is notified. That result
 * comes from the screen or from a login started here through answer. Both static maps are shared
 * by every instance and by the screens.
 */
package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.core.ApiClient;
import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UNamePwdMap;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds.StringIds;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 账号入口类：在调用者的工作线程上打开界面并等待其按 pid 留下的 JSON 结果
 */
public class ActivityLauncher {
    // 界面按调用者 pid 留下结果，并在 pendingLocks.get(pid) 上 notifyAll
    public static final Map<Integer, String> results = new ConcurrentHashMap<>();
    /**
     * The lock for a pid is whichever Integer was stored first; putIfAbsent keeps it, so waiters
     * and notifiers for one pid synchronize on the same object rather than on separately boxed
     * values.
     */
    public static final Map<Integer, Integer> pendingLocks = new ConcurrentHashMap<>();

    private final Activity activity;

    public ActivityLauncher(Activity activity) {
        this.activity = activity;
    }

    public static void launch(Activity activity, Class<?> cls, int pid, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        intent.putExtras(bundle);
        intent.putExtra("CallingPid", pid);
        activity.startActivity(intent);
    }

    public void init() {
        ApiConfig.getInstance().init(activity);
    }

    // 会话存储（LoginUser、TouristUser、AccountStore、第三方）
    public void prepare() {
        LoginSessionManager.getInstance().init(activity.getApplicationContext());
    }

    // 丢弃已过期的账号会话
    public void start() {
        if (new LoginUser(activity).getUser() != null && !LoginChecker.checkIsLogined(activity)) {
            LoginSessionManager.getInstance().clearPlatformSession();
        }
    }

    /**
     * An existing account session is answered at once without a screen; otherwise the call falls
     * through to the tourist flow and blocks as register does.
     */
    public String login() {
        if (LoginChecker.checkIsLogined(activity)) {
            return userJson(new LoginUser(activity).getUser());
        }
        return register();
    }

    public String register() {
        // A tourist is fetched from the server only when none is logged in; if that fetch fails,
        // its error JSON is returned and no screen opens.
        if (!LoginChecker.checkIsTouristLogined(activity)) {
            String error = newTourist();
            if (error != null) return error;
        }
        return await(TouristActivity.class, "tourist");
    }

    public String exit() {
        return await(ExitActivity.class, "gameout");
    }

    public String isLogin() {
        // logined is true when either an account or a tourist session is active; result is 1 in
        // every case.
        return json("result", 1, "logined",
                LoginChecker.checkIsLogined(activity) || LoginChecker.checkIsTouristLogined(activity));
    }

    public String getUserInfo() {
        // An account session takes precedence over a tourist one; with neither, error 3001 is
        // returned with the localized not-logged-in message.
        if (LoginChecker.checkIsLogined(activity)) {
            return userJson(new LoginUser(activity).getUser());
        }
        if (LoginChecker.checkIsTouristLogined(activity)) {
            TouristUserParceable t = new TouristUser(activity).getTouristUser();
            return json("result", 1, "uid", String.valueOf(t.uid), "nickname", t.nickname,
                    "access_token", t.access_token, "expire_times", String.valueOf(t.expire_in));
        }
        return json("result", -1, "error_code", 3001, "error_msg", activity.getString(StringIds.notLoggedInMessage));
    }

    public String logout() {
        LoginChecker.loginout(activity);
        return json("result", 1);
    }

    // 为 pid 重新打开账号界面；name、pwd、auto 不用（唯一调用者传 null, null, false）
    public void startLogin(int pid, String name, String pwd, boolean auto) {
        launch(activity, TouristActivity.class, pid, extras("tourist"));
    }

    public void startLoginWithAccount(final int pid, final String name, final String pwd) {
        ApiClient.login(name, pwd, "", "", new SimpleTaskCallBackListener(activity) {
            @Override
            public void onSuccess(Bundle data) {
                ValreLiaAuth auth = data.getParcelable("auth");
                // The user JSON answered below is read back from LoginUser, so it relies on
                // saveLoginResult having stored the new account first.
                LoginSessionManager.getInstance().saveLoginResult(auth, name, pwd);
                // 记住账号密码，供账号下拉列表使用
                AccountStore store = new AccountStore(activity);
                UNamePwdMap accounts = store.getAccounts();
                // Putting a name that is already there replaces its password, and the map keeps
                // that name's earlier position.
                accounts.mUNamepwdMap.put(name, pwd);
                store.saveAccounts(accounts);
                answer(pid, userJson(new LoginUser(activity).getUser()));
            }

            @Override
            public void onFailed(Bundle data) {
                answer(pid, json("result", -1, "error_code", data.getInt("e_code", -1),
                        "error_msg", data.getString("message")));
            }
        });
    }

    // 游客注销后：取新游客并重新打开游客界面，失败则唤醒调用者
    public void restartLogin(final int pid) {
        // newTourist makes a blocking server call, so it runs on a new thread and this method
        // returns at once.
        new Thread() {
            @Override
            public void run() {
                String error = newTourist();
                if (error != null) {
                    answer(pid, error);
                } else {
                    launch(activity, TouristActivity.class, pid, extras("tourist"));
                }
            }
        }.start();
    }

    // 从服务器取游客并保存；失败返回错误 JSON
    private String newTourist() {
        try {
            new TouristUser(activity).save(ApiClient.touristLogin(activity));
            return null;
        } catch (ValreLiaExceptionCode e) {
            return json("result", -1, "error_code", e.mCode, "error_msg", e.getMessage());
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return json("result", -1, "error_code", 2002, "error_msg", activity.getString(StringIds.networkError));
        }
    }

    private String await(Class<?> screen, String intent) {
        // Keyed by the pid of the binder caller; outside a binder call this is the process's own
        // pid.
        int pid = Binder.getCallingPid();
        pendingLocks.putIfAbsent(pid, pid);
        Integer lock = pendingLocks.get(pid);
        // Drops any stale result for this pid so the wait cannot return an answer left from an
        // earlier request.
        results.remove(pid);
        try {
            // 在锁内启动，界面的 notifyAll 不会早于 wait
            synchronized (lock) {
                launch(activity, screen, pid, extras(intent));
                lock.wait();
            }
        } catch (InterruptedException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        String result = results.remove(pid);
        // An interrupt, or a wakeup with nothing stored, gives an empty string instead of null.
        return result == null ? "" : result;
    }

    private static void answer(int pid, String result) {
        // The result is stored before notifying, so the woken waiter finds it; with no registered
        // lock it stays until the next await for that pid clears it.
        results.put(pid, result);
        Integer lock = pendingLocks.get(pid);
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Every screen receives the same SdkConfig values; only the intent string differs, tourist or
     * gameout.
     */
    private static Bundle extras(String intent) {
        Bundle bundle = new Bundle();
        bundle.putString("intent", intent);
        // 与 PayRequestHelper 相同的键和来源
        bundle.putString("appId", SdkConfig.gameId);
        bundle.putString("channel", SdkConfig.channelId);
        bundle.putString("serverId", SdkConfig.serverId);
        bundle.putString("merchantId", SdkConfig.merchantId);
        bundle.putString("key", SdkConfig.key);
        bundle.putString("appKey", SdkConfig.appKey);
        return bundle;
    }

    private static String userJson(UserParcelable u) {
        // An empty nickname becomes the uid and an empty username becomes that nickname, so uid
        // "42" with both empty yields "42" for all three.
        String nickname = TextUtils.isEmpty(u.nickname) ? u.uid : u.nickname;
        return json("result", 1, "uid", u.uid, "username", TextUtils.isEmpty(u.username) ? nickname : u.username,
                "nickname", nickname, "access_token", u.access_token, "expire_times", u.expire_in,
                "refresh_token", u.refresh_token, "last_login_time", u.last_login_time,
                "avatar", u.avatar, "s_avatar", u.s_avatar);
    }

    /**
     * Takes alternating keys and values, so json("result", 1) gives {"result":1}; each key must be
     * a String, and a null value leaves its key out of the output.
     */
    private static String json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return json.toString();
    }
}
