package com.valrelia.android.api;

import com.valrelia.android.ErrorCodeMap;
import com.valrelia.android.utils.ResourceIds;

/** A failed SDK request: the server's (or a local) error code and its message. */
public class ValreLiaExceptionCode extends Exception {
	public static final int E_TOURIST_HAS_BEAN_BINDED = 1204;
	public static final int E_CALRAVIK_HAS_BEAN_BINDED = 1205;

	public int mCode;

	public ValreLiaExceptionCode(int code, String message) {
		super(message);
		mCode = code;
	}

	// fills the code -> string map that getErrorMessage reads
	public static void init() {
		ErrorCodeMap.populateCodes();
	}

	/** The localized text of a server error code, or null when the code has none. */
	public static String getErrorMessage(int code) {
		// Codes are looked up as strings. Null when no resource is mapped or ResourceIds.context
		// is unset; HttpManager then uses the server's message.
		Integer resId = ErrorCodeMap.getResId(String.valueOf(code));
		if (resId == null || ResourceIds.context == null) {
			return null;
		}
		return ResourceIds.context.getString(resId);
	}
}
