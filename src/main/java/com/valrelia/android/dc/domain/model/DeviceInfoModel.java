/*
 * Collects device and app facts into a flat bean of report fields. handerDevice fills every field
 * in one pass by calling private helpers. Each helper reads one source, such as the connectivity
 * service, a DeviceInfo JSON snapshot, HwIdHelper, the window's display metrics or the package
 * manager, and falls back to a fixed value when that read fails. The getters and setters only
 * expose the stored values, so handerDevice must run before they return anything but Java defaults
 * and the initial idfa of "0".
 */
package com.valrelia.android.dc.domain.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.valrelia.android.dc.utils.DeviceInfo;
import com.valrelia.android.dc.utils.HwIdHelper;
import com.valrelia.android.dc.utils.LogUtils;

import org.json.JSONObject;

/**
 * @Description: 获取设备信息
 */
public class DeviceInfoModel {
    private int platform;//平台 暂时都传3

    private int net;//联网方式 4-wifi 5-other

    private int operators;//运营商 1=中国移动 2=中国联通 3=中国电信 5=other

    private String model;//设备型号，例如：xiaomi 4s

    private String pf_ver;//pf系统版本,用手机系统的版本信息

    private String udid;//设备号

    private String dp;//分辨率， 设备分辨率（像素），	例如：720*1280

    private String idfa = "0";//用户标识

    private String ver;//应用版本

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public int getOperators() {
        return operators;
    }

    public void setOperators(int operators) {
        this.operators = operators;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPf_ver() {
        return pf_ver;
    }

    public void setPf_ver(String pf_ver) {
        this.pf_ver = pf_ver;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getDp() {
        return dp;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * Needs an Activity rather than a plain Context because getDp reads the window manager.
     * getOperator, getModel and getPfVer each build their own DeviceInfo, so one call creates
     * three snapshots. Calling it again overwrites every field, including any value set earlier
     * through the setters.
     */
    public void handerDevice(Activity activity) {
        platform = 3;//平台 暂时都传3
        net = getNetWork(activity);//联网方式 4-wifi 5-other
        operators = getOperator(activity);//运营商 1=中国移动 2=中国联通 3=中国电信 5=other
        model = getModel(activity);//设备型号，例如：xiaomi 4s
        pf_ver = getPfVer(activity);//pf系统版本,用手机系统的版本信息
        udid = HwIdHelper.getHwId(activity).replaceAll("\\s*|\t|\r|\n", "");//设备号，去掉空白字符
        dp = getDp(activity);//设备分辨率（像素），	例如：720*1280
        ver = getAppVersion(activity);//应用版本
        idfa = "0";
    }

    /**
     * 获取屏幕分辨率
     */
    private String getDp(Activity mActivity) {
        String dp;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Width and height come from the display in its current orientation, so a 720-wide,
            // 1280-high screen turned to landscape yields "1280*720".
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            dp = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            // Any failure, including a null window manager or display, gives this fixed text
            // instead of numbers.
            dp = "none * none";
        }
        return dp;
    }

    /**
     * 获取网络类型
     */
    private int getNetWork(Context ctx) {
        // Starts at 5, so no connection, a null ConnectivityManager and any thrown error all
        // report "other"; only an active Wi-Fi network changes it to 4.
        int netWorkState = 5;
        try {
            ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connec != null) {
                networkInfo = connec.getActiveNetworkInfo();
            }
            // isConnectedOrConnecting also counts a network that is still being set up.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        netWorkState = 5;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        netWorkState = 4;
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            LogUtils.printThrowable(t);
        }
        return netWorkState;
    }


    /**
     * 获取运营商
     */
    private int getOperator(Context ctx) {
        DeviceInfo devInfo = new DeviceInfo(ctx);
        JSONObject mDeviceInfo = devInfo.getDeviceInfo();
        // Defaults to 5. A missing key, an exception from the JSON lookup and any name outside the
        // three matched strings, including "UNKNOWN", all leave it there. For example,
        // "CHINA_UNICOM" maps to 2.
        int operator = 5;
        String operatorStr;
        String KEY_OPERATORS = "ProvidersName ";
        try {
            // JSONObject.getString throws when the key is absent, and the catch turns that into
            // "UNKNOWN".
            operatorStr = mDeviceInfo.getString(KEY_OPERATORS);
        } catch (Throwable t) {
            LogUtils.printThrowable(t);
            operatorStr = "UNKNOWN";
        }
        if (!operatorStr.equals("UNKNOWN")) {
            switch (operatorStr) {
                case "CHINA_MOBILE":
                    operator = 1;
                    break;
                case "CHINA_UNICOM":
                    operator = 2;
                    break;
                case "CHINA_TELCOM":
                    operator = 3;
                    break;
                default:
                    break;
            }
        }
        return operator;
    }

    /**
     * 获取手机型号
     */
    private String getModel(Context ctx) {

        String model;
        DeviceInfo devInfo = new DeviceInfo(ctx);
        JSONObject mDeviceInfo = devInfo.getDeviceInfo();
        final String KEY_MODEL = "model";
        try {
            // A missing "model" key or any error in the lookup gives the fixed name other_android.
            model = mDeviceInfo.getString(KEY_MODEL);
        } catch (Throwable t) {
            LogUtils.printThrowable(t);
            model = "other_android";
        }
        return model;
    }

    /**
     * 获取系统版本
     */
    private String getPfVer(Context ctx) {

        String pfVer;
        DeviceInfo devInfo = new DeviceInfo(ctx);
        JSONObject mDeviceInfo = devInfo.getDeviceInfo();
        // "release" holds the system version.
        final String KEY_RELEASE = "release";
        try {
            pfVer = mDeviceInfo.getString(KEY_RELEASE);
        } catch (Throwable t) {
            LogUtils.printThrowable(t);
            // Any failure in the lookup substitutes the text other_pf_ver.
            pfVer = "other_pf_ver";
        }
        return pfVer;
    }

    /**
     * 获取应用版本
     */
    private String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        // Stays empty when the package name is not found; otherwise it takes versionName, which
        // can itself be null if the manifest sets none.
        String version = "";
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return version;
    }
}
