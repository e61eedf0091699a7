package com.valrelia.android.callbacklistener;

/** An error code and its message, as handed to the game. */
public class ValreLiaError {
    /**
     * Both fields are fixed at construction.
     */
    private final int errorCode;
    private final String errorMessage;

    public ValreLiaError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
