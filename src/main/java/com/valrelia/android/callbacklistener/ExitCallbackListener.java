package com.valrelia.android.callbacklistener;

/** Told when the player confirms leaving the game. */
public interface ExitCallbackListener {
    void onExit();
}
