/*
 * Supplies fixed identification values through IConstant, with each getter returning one public
 * final field declared below.
 */
package com.valrelia.android;

import com.valrelia.android.dynamic.IConstant;

public class SdkConstants implements IConstant {

	@Override
	public String getSDK_NAME() {
		return sdkName;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getPLATFORM() {
		return platform;
	}

	@Override
	public String getTYPE() {
		return type;
	}

	@Override
	public boolean isGoogleSDK() {
		return googleSdk;
	}

	public final String sdkName = "ValreLia";
	public final String version = "v0.1";
	public final String platform = "3";
	public final String type = "1";
	public final boolean googleSdk = true;
	/**
	 * getSDK_Version returns this field, while getVersion returns the separate version field, so
	 * the two getters report different strings.
	 */
	public final String sdkVersion = "1.7.0";

	@Override
	public String getSDK_Version() {
		return sdkVersion;
	}

}
