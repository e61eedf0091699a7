/*
 * Declares the calls a game makes for accounts, role creation, exit and payment; every method
 * returns void, and each one except createRole takes a listener or callback through which its
 * outcome is delivered or later events are reported.
 */
package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

/** The SDK's public API, implemented by ValreLia. */
public interface IValreLia {
    void setAccountListener(AccountCallBackListener listener);

    void createRole(String roleId, String roleName);

    void exit(ExitCallbackListener listener);

    void getUserInfo(CallbackListener callback);

    void isLogin(CallbackListener callback);

    void login(CallbackListener callback);

    void logout(CallbackListener callback);

    void register(CallbackListener callback);

    /**
     * Order details arrive as separate values, with the two amounts as ints.
     */
    void pay(String uid, String username, String role, String zoneId, int money, int gameMoney,
             String outTradeNo, String itemName, String itemDesc, String extensionInfo,
             OrderCallbackListener listener);
}
