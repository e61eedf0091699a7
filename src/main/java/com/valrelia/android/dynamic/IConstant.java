package com.valrelia.android.dynamic;

/** Fixed SDK identity values (see SdkConstants). */
public interface IConstant {
    String getSDK_NAME();

    String getVersion();

    String getPLATFORM();

    String getTYPE();

    boolean isGoogleSDK();

    String getSDK_Version();
}
