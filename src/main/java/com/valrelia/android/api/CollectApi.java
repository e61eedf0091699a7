/*
 * Builds and sends analytics reports for an Android game SDK. Each instance gathers a base
 * parameter map once in its constructor: server, merchant and app ids, the user id, device model,
 * carrier and network codes, and SDK settings. Each report method copies that map, adds its own
 * action fields and sends them as query parameters of an HTTP GET built from ApiConfig's URL.
 * Every send runs through one static single-thread executor, so reports from all instances go out
 * one at a time in submission order. When a send fails with one of the caught exception types, the
 * filled map is appended to a JSON list in preferences by cacheParams. The create_role and
 * activate reports write a preference marker after a send returns, and later calls that see the
 * marker return without a request.
 */
package com.valrelia.android.api;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.dc.utils.DeviceInfo;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PrefsHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class CollectApi {
	/**
	 * Shared ApiConfig instance; getUrl() is read on the worker thread at send time, so each
	 * report uses whatever URL it holds at that moment.
	 */
	public static final ApiConfig apiConfig = ApiConfig.getInstance();
	public Context context;
	/**
	 * Carrier code sent as "operators"; it stays "5" unless initDeviceInfo matches one of its
	 * three provider names, which map to "1", "2" and "3" in branch order.
	 */
	public String operators = "5";
	/**
	 * Network code sent as "net". It stays "5" when there is no connected or connecting network,
	 * when the connection is neither wifi nor mobile, and for mobile subtypes not listed in
	 * initDeviceInfo.
	 */
	public String netType = "5";
	/**
	 * Device model and OS release are filled by initDeviceInfo and stay empty when DeviceInfo's
	 * JSON lacks the key or reading it throws.
	 */
	public String model = "";
	public String release = "";
	/**
	 * Same text as the preference key literal that reportCreateRole and sendCollectedParams use
	 * for the create_role marker.
	 */
	public final String createRoleCacheKey = "collectApi_create_role";
	/**
	 * Same text as the preference key literal that reportActivate and sendCollectedParams use for
	 * the activate marker.
	 */
	public final String activateCacheKey = "collectApi_activate";
	
	/**
	 * Builds a fresh DeviceInfo on each call and reads its provider name, falling back to
	 * "UNKNOWN" when the key is missing or reading fails, before comparing it against three
	 * provider names.
	 */
	public static String getCarrierCode(Context context) {
		String code = "";
		DeviceInfo deviceInfo = new DeviceInfo(context);
		JSONObject jsonObject = deviceInfo.getDeviceInfo();
		String result = "UNKNOWN";
		try {
			result = jsonObject.getString("ProvidersName ");
		} catch (Exception e) {
		}
		if (!result.equals("UNKNOWN")) {
			if (result.equals("CHINA_MOBILE")) {
				code = "";
			} else if (result.equals("CHINA_UNICOM")) {
				code = "";
			} else if (result.equals("CHINA_TELCOM")) {
				code = "";
			}
		}

		return code;
	}

	/**
	 * Returns the "model" entry of a freshly built DeviceInfo JSON, or an empty string when the
	 * key is absent or reading throws.
	 */
	public static String getModel(Context context) {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		JSONObject jsonObject = deviceInfo.getDeviceInfo();
		String result = "";
		try {
			result = jsonObject.getString("model");
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Created by initDeviceInfo during construction and kept for the instance; its JSON supplies
	 * the carrier, model and release values.
	 */
	private DeviceInfo deviceInfo;

	/**
	 * Appends each entry as a query parameter, and Uri.Builder percent-encodes keys and values.
	 * The maps passed in are HashMaps, so parameter order in the URL follows hash order, not
	 * insertion order.
	 */
	private static void appendParams(Map<String, String> params, Uri.Builder builder) {
		Set<Map.Entry<String, String>> entrySet = params.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Single worker thread shared by all instances. Each report submits a Thread object, but the
	 * executor only calls its run() on the pool thread, so that Thread is never started itself and
	 * tasks never overlap.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * Same lookup as getModel, but for the "release" entry of a freshly built DeviceInfo JSON.
	 */
	public static String getRelease(Context context) {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		JSONObject jsonObject = deviceInfo.getDeviceInfo();
		String result = "";
		try {
			result = jsonObject.getString("release");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Classifies the active connection in the same order as initDeviceInfo. If no network is
	 * connected or connecting, the switch is skipped. Otherwise wifi and mobile are told apart by
	 * type, and mobile is split by subtype into GPRS, EDGE, the listed 3G-class subtypes and
	 * everything else. Any type other than wifi or mobile keeps the initial value.
	 */
	public static String getNetworkType(Context context) {
		String strNetworkType = "";

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			switch (networkInfo.getType()) {
			case TYPE_WIFI:
				strNetworkType = "";
				break;
			case TYPE_MOBILE:
				switch (networkInfo.getSubtype()) {
				case NETWORK_TYPE_GPRS:
					strNetworkType = "";
					break;
				case NETWORK_TYPE_EDGE:
					strNetworkType = "";
					break;
				case NETWORK_TYPE_UMTS:
				case NETWORK_TYPE_EVDO_A:
				case NETWORK_TYPE_HSPAP:
				case NETWORK_TYPE_EVDO_0:
				case NETWORK_TYPE_EVDO_B:
				case NETWORK_TYPE_HSPA:
				case NETWORK_TYPE_HSDPA:
				case NETWORK_TYPE_HSUPA:
				case NETWORK_TYPE_EHRPD:
					strNetworkType = "";
					break;
				default:
					strNetworkType = "";
					break;
				}
				break;
			}
		}

		return strNetworkType;
	}

	/**
	 * Adds SdkConfig.configParam only when it is neither null nor empty, so an unset value never
	 * replaces an entry already in the map.
	 */
	public static void putConfigParams(Map<String, String> params) {
		if(TextUtils.isEmpty(SdkConfig.configParam)) {
			return;
		}
		params.put("", SdkConfig.configParam);
	}

	/**
	 * Builds a flat JSON object by string concatenation with three string values from SdkConfig.
	 * With adLocationId "7" and adChannelId "9" the tail reads
	 * "ad_location_id":"7","ad_channel_id":"9"}. StringBuffer writes a null field as the text null
	 * inside the quotes.
	 */
	public static String buildAdInfoJson() {
		StringBuffer adInfoStrBuff = new StringBuffer();
		adInfoStrBuff.append("{\"");
		adInfoStrBuff.append("");
		adInfoStrBuff.append("\":\"");
		adInfoStrBuff.append(SdkConfig.adKey);
		adInfoStrBuff.append("\",\"");
		adInfoStrBuff.append("ad_location_id");
		adInfoStrBuff.append("\":\"");
		adInfoStrBuff.append(SdkConfig.adLocationId);
		adInfoStrBuff.append("\",\"");
		adInfoStrBuff.append("ad_channel_id");
		adInfoStrBuff.append("\":\"");
		adInfoStrBuff.append(SdkConfig.adChannelId);
		adInfoStrBuff.append("\"}");
		return adInfoStrBuff.toString();
	}

	// each report works on its own copy, so no report's fields reach a later one
	public Map<String, String> params;

	/**
	 * Sends a caller-supplied map as it is, without copying it, through the same executor and URL
	 * as the other reports, under the tag "gameInfoc_load". The map must hold an "actionname"
	 * entry, because each check calls equals on that value and would throw on null.
	 */
	public void sendCollectedParams(final Context context, final Map<String, String> params) {
		executor.execute(new Thread(new Runnable() {

			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						// For create_role and activate the preference marker is checked before any
						// request, so a map for an action that was already reported returns
						// without sending.
						if (params.get("actionname").equals("create_role")) {
							if (!TextUtils.isEmpty(PrefsHelper.getString(context, "collectApi_create_role"))) {
								return null;
							}
						}
						
						if (params.get("actionname").equals("activate")) {
							if (!TextUtils.isEmpty(PrefsHelper.getString(context, "collectApi_activate"))) {
								return null;
							}
						}

						// The slash goes onto the base URL before parsing, so the query parameters
						// follow a path ending in "/".
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url);
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						// The markers below are written only after executeForString returns; if it
						// throws, the marker stays unset.
						HttpManager.executeForString(context, get);
						if (params.get("actionname").equals("create_role")) {
							PrefsHelper.putString(context, "collectApi_create_role", "create_role");
						}
						if (params.get("actionname").equals("activate")) {
							PrefsHelper.putString(context, "collectApi_activate", "activate");
						}
							
						return null;
					}

				};
				try {
					// The catch covers ValreLiaExceptionCode, IOException and HttpException, and
					// hands the same map to cacheParams; other exception types are not caught
					// here.
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_load", 0);
				} catch (ValreLiaExceptionCode | IOException | HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Delegates with an empty fallback uid, so the "uid" parameter comes from the logged-in or
	 * tourist user when either check succeeds.
	 */
	public CollectApi(Context context) {
		this(context,"");
	}
	/**
	 * Takes every other value from SdkConfig's static fields as they are at construction time;
	 * later reassignment of those fields does not reach this instance's map.
	 */
	public CollectApi(Context context, String uid) {
		this(context, SdkConfig.serverId, SdkConfig.merchantId, SdkConfig.appId, uid, SdkConfig.sdkLogType, SdkConfig.extraParam, SdkConfig.channelId, SdkConfig.platformType);
	}

	/**
	 * Builds the base map once, and every report method copies it. Network type, carrier and login
	 * state are therefore fixed as of construction for the life of the instance.
	 */
	public CollectApi(Context context, String serverId, String merchantId, String appId, String uid,
	String sdkLogType, String sdkConfigInfo, String channelId, String platformType) {
		this.context = context;
		params = new HashMap<String, String>();

		// Must run before the puts below, because it sets operators, netType, model and release,
		// which are then copied into the map; calling it later would send the defaults.
		initDeviceInfo();
		params.put("server_id", serverId);
		params.put("merchant_id", merchantId);
		params.put("app_id", appId);
		String payUid = null;

		// 从登录中取得uid
		if(LoginChecker.checkIsLogined(context)){
			// A logged-in account is checked before a tourist login, so it wins when both checks
			// pass; String.valueOf turns the stored uid into text.
			LoginUser loginUser = new LoginUser(context);
			payUid = String.valueOf(loginUser.getUser().uid);
		}else if(LoginChecker.checkIsTouristLogined(context)){
			TouristUser touristUser = new TouristUser(context);
			payUid = String.valueOf(touristUser.getTouristUser().uid);
		}

		// The constructor argument is used only when neither login gave a non-empty uid;
		// TextUtils.isEmpty treats null and "" alike.
		if(TextUtils.isEmpty(payUid)){
			payUid = uid;
		}
		if(payUid != null){
			LogUtils.d("collect api pay uid = "+payUid);
		}
		// payUid can still be null here when no one is logged in and a null uid was passed;
		// HashMap stores the null value.
		params.put("uid", payUid);

		params.put("udid", SdkConfig.udid);
		params.put("sdk_log_type", sdkLogType);
		params.put("", sdkConfigInfo);
		params.put("", SdkConfig.sdkKey);
		params.put("channel_id", channelId);
		params.put("platform_type", platformType);
		params.put("net", netType);
		params.put("operators", operators);
		params.put("model", model);
		params.put("", release);
		params.put("", SdkConfig.sdkVersion);
		params.put("isRoot", SdkConfig.isRoot);
		params.put("support_abis", SdkConfig.supportAbis);
        putConfigParams(params);

		// The result of buildAdInfoJson is only logged here and is not added to params.
		LogUtils.d("", buildAdInfoJson());
		params.put("", SdkConfig.extraConfig);
	}

	/**
	 * Reads the active network first, then fills the four instance fields that the constructor
	 * copies into params; any value it cannot read keeps its default. For example, a connected
	 * EDGE network sets netType to "2", and wifi sets it to "4".
	 */
	private void initDeviceInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		deviceInfo = new DeviceInfo(context);
		JSONObject jsonObject = deviceInfo.getDeviceInfo();
		String result = "";
		try {
			result = jsonObject.getString("ProvidersName ");
		} catch (Exception e) {
		}
		// result starts empty here, so a missing key matches none of the names and operators keeps
		// "5".
		if (!result.equals("UNKNOWN")) {
			if (result.equals("CHINA_MOBILE")) {
				operators = "1";
			} else if (result.equals("CHINA_UNICOM")) {
				operators = "2";
			} else if (result.equals("CHINA_TELCOM")) {
				operators = "3";
			}
		}
		try {
			model = jsonObject.getString("model");
		} catch (Exception e) {
		}
		try {
			release = jsonObject.getString("release");
		} catch (Exception e) {
		}

		// isConnectedOrConnecting also accepts a network that is still connecting, so a link being
		// set up is classified by its type as well.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			switch (networkInfo.getType()) {
			case TYPE_WIFI:
				netType = "4";
				break;

			case TYPE_MOBILE:
				switch (networkInfo.getSubtype()) {
				case NETWORK_TYPE_GPRS:
					netType = "1";
					break;
				case NETWORK_TYPE_EDGE:
					netType = "2";
					break;
				case NETWORK_TYPE_UMTS:
				case NETWORK_TYPE_EVDO_A:
				case NETWORK_TYPE_HSPAP:
				case NETWORK_TYPE_EVDO_0:
				case NETWORK_TYPE_EVDO_B:
				case NETWORK_TYPE_HSPA:
				case NETWORK_TYPE_HSDPA:
				case NETWORK_TYPE_HSUPA:
				case NETWORK_TYPE_EHRPD:
					netType = "3";
					break;
				default:
					netType = "5";
					break;
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sends nothing: copies the base map, marks it as an error_log action and stores it at once
	 * through cacheParams on the calling thread. reportError, by contrast, tries a send first.
	 */
	public void reportErrorLog(String errorLog){
		final Map<String, String> params = new HashMap<String, String>(this.params);
        params.put("error_log", errorLog);
		params.put("actionname", "error_log");
        cacheParams(context, params);
	}

	/**
	 * Copies the base map on the calling thread, then adds res, code, actionname "login" and
	 * login_type inside request(), on the worker thread just before the send. Those puts come
	 * before executeForString, so a failed send caches the map with the login fields already in
	 * it.
	 */
	public void reportLogin(final int res, final String account, final int loginType, final int code) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("res", "" + res);
						params.put("code", "" + code);
						params.put("actionname", "login");
						params.put("login_type", String.valueOf(loginType));
						appendParams(params, builder);

						url = builder.build().toString();
						// The extra "&" leaves the query ending in an empty separator, for example
						// ".../?uid=7&res=1&".
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_login", 0);
				} catch (ValreLiaExceptionCode | IOException | HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}
	/**
	 * Same flow as reportLogin, but with actionname "bind", bind_type from type, and the account
	 * included; it uses the "gameInfoc_login" tag too.
	 */
	public void reportBind(final int res, final String account, final int type, final int code) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("res", "" + res);
						params.put("code", "" + code);
						params.put("actionname", "bind");
						params.put("bind_type", String.valueOf(type));
						params.put("account", account);
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_login", 0);
				} catch (ValreLiaExceptionCode | IOException | HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}
	/**
	 * Phone binding is reported as bind type 3 through reportBind.
	 */
	public void reportPhoneBind(int res, String account, int code) {
		reportBind(res, account, 3, code);
	}

	/**
	 * Same as reportLogin plus a "message" entry; a null message is stored as a null value,
	 * whereas reportPay replaces null with "".
	 */
	public void reportLoginWithMessage(final int res, final String account, final int loginType, final int code, final String message) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("res", "" + res);
						params.put("code", "" + code);
						params.put("message", message);
						params.put("actionname", "login");
						params.put("login_type", String.valueOf(loginType));
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_login", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Reports registration with actionname "reg", and logs the filled map before sending.
	 */
	public void reportRegister(final int res, final String account, final int code) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("res", "" + res);
						params.put("code", "" + code);
						params.put("actionname", "reg");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_reg", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Adds paging fields for an order query. Numbers become text through String.valueOf, so a
	 * startTime of 1000 is sent as "1000"; next_page_token is stored as given.
	 */
	public void reportQueryOrders(final int res, final int code, final int loginType, final String message, final long startTime, final long endTime, final int maxResults, final String nextPageToken) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("start_time", String.valueOf(startTime));
						params.put("end_time", String.valueOf(endTime));
						params.put("max_results", String.valueOf(maxResults));
						params.put("next_page_token", nextPageToken);
						params.put("login_type", String.valueOf(loginType));

						params.put("res", String.valueOf(res));
						params.put("code", String.valueOf(code));
						params.put("message", message);
						params.put("actionname", "query_orders");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_query_orders", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Sends create_role only while no marker is stored. The check runs inside request() on the
	 * single worker thread, so two calls queued back to back run in turn. The second sees the
	 * marker if the first send returned.
	 */
	public void reportCreateRole(final String uid, final String roleId) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						if (!TextUtils.isEmpty(PrefsHelper.getString(context, "collectApi_create_role"))) {
							return null;
						}
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();

						params.put("actionname", "create_role");
						params.put("role_id", roleId);
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						// The marker is written only after the send returns without throwing, so a
						// failed attempt leaves a later call free to send again.
						PrefsHelper.putString(context, "collectApi_create_role", "create_role");
						return null;
					}


				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_create_role", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Same once-only pattern as reportCreateRole, using the "collectApi_activate" marker; nothing
	 * beyond actionname is added to the copy.
	 */
	public void reportActivate() {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						if (!TextUtils.isEmpty(PrefsHelper.getString(context, "collectApi_activate"))) {
							return null;
						}
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();

						params.put("actionname", "activate");
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						PrefsHelper.putString(context, "collectApi_activate", "activate");
						return null;
					}


				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_activate", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * eventParams is flattened with Map.toString, so for a HashMap holding level=3 the sent value
	 * is the text "{level=3}", not JSON.
	 */
	public void trackEvent(final String eventType, final Map<String,Object> eventParams) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();



						params.put("event_type", eventType);
						params.put("event_params", eventParams.toString());
						params.put("actionname", "track_event");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_track_event", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Pay result report. A null message or originMessage becomes "", while totalFee and gameMoney
	 * go through "" + ..., which turns null into the text "null".
	 */
	public void reportPay(final int res, final String totalFee, final String username,
	final String role, final String gameMoney, final String outTradeNo,
	final String bsTradeNo, final String rechargeOrderNo, final String subject,
	final int code, final String message,
	final int originCode, final String originMessage, final String payType) {
		final Map<String, String> params = new HashMap<String, String>(this.params);

		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();

						params.put("res", "" + res);
						params.put("total_fee", "" + totalFee);
						params.put("out_trade_no", outTradeNo);
						params.put("bs_trade_no", bsTradeNo);
						params.put("recharge_order_no", rechargeOrderNo);
						params.put("subject", subject);
						params.put("game_money", "" + gameMoney);
						params.put("code", "" + code);
						params.put("message", message == null ? "" : message);
						params.put("origin_code", "" + originCode);
						params.put("origin_message", originMessage == null ? "" : originMessage);
						params.put("pay_type", payType);
						params.put("actionname", "pay");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_pay", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * 上传谷歌pay购买信息
	 *
	 * @param googleOrderId 谷歌端产生的orderId
	 */
	public void reportGooglePurchase(final String rechargeOrderNo, final String googleOrderId,
	final String purchaseTime, final int state,
	final int code, final String message,
	final int originCode, final String originMessage, final String payType)
	{
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();
						// state is sent as its decimal text, for example 1 becomes "1". message
						// and originMessage are stored as given, and the tag "gameInfoc_pay" is
						// shared with reportPay, reportGooglePay and reportGooglePayUpload.
						params.put("recharge_order_no", "" + rechargeOrderNo);
						params.put("google_order_no", googleOrderId);
						params.put("google_purchase_time", purchaseTime);
						params.put("google_purchase_state", ""+state);
						params.put("code", "" + code);
						params.put("message", message);
						params.put("origin_code", "" + originCode);
						params.put("origin_message", originMessage);
						params.put("pay_type", payType);
						params.put("actionname", "google_verify");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_pay", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Reports a store payment with actionname "google_pay". cpOrderNo goes under
	 * recharge_order_no, where "" + cpOrderNo turns null into "null".
	 */
	public void reportGooglePay(final String cpOrderNo, final String googleOrderNo, final String amount, final int code, final String message, final int originCode, final String originMessage, final String payType) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("recharge_order_no", "" + cpOrderNo);
						params.put("google_order_no", googleOrderNo);
						params.put("code", "" + code);
						params.put("message", message);
						params.put("origin_code", "" + originCode);
						params.put("origin_message", originMessage);
						params.put("pay_type", payType);
						params.put("actionname", "google_pay");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_pay", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}
	/**
	 * Here code is already a String, so "" + code only changes a null into the text "null".
	 */
	public void reportGooglePayUpload(final String cpOrderNo, final String googlePrice, final String googlePriceCurrency, final String code) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("recharge_order_no", "" + cpOrderNo);
						params.put("google_price", googlePrice);
						params.put("google_price_currency", googlePriceCurrency);
						params.put("code", "" + code);
						params.put("actionname", "google_pay_upload");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_pay", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Unlike the other reports, the catch here does not print the stack trace; a failure is only
	 * cached, as an error_log map like those from reportErrorLog.
	 */
	public void reportError(final String errorLog) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();


						params.put("error_log", errorLog);

						params.put("actionname", "error_log");
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_errorLog", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					cacheParams(context, params);
                }
            }
        }));
    }

	/**
	 * A type of 1 selects actionname "pay_config"; any other value, such as 0 or 2, selects
	 * "common_config". The send uses the "gameInfoc_login" tag.
	 */
	public void reportConfig(final int res, final int type, final int code, final String message) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();

						params.put("res", "" + res);
						params.put("code", "" + code);
						params.put("message", message);
						if(type != 1){
							params.put("actionname", "common_config");
						}else{
							params.put("actionname", "pay_config");
						}
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_login", 0);
				} catch (ValreLiaExceptionCode | IOException | HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Every value goes through "" + ..., so null arguments are sent as the text "null" rather than
	 * being left out.
	 */
	public void reportCheck(final String res, final String localCheck, final String serverCheck, final String method, final String content) {
		final Map<String, String> params = new HashMap<String, String>(this.params);
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				RequestTask requestTask = new RequestTask() {

					@Override
					public Object request(String url) throws Exception {
						Uri.Builder builder = Uri.parse(url + "/").buildUpon();

						params.put("res", "" + res);
						params.put("local_check", "" + localCheck);
						params.put("server_check", "" + serverCheck);
						params.put("method", "" + method);
						params.put("content", "" + content);
						params.put("actionname", "check");
						LogUtils.d("params:" + params.toString());
						appendParams(params, builder);

						url = builder.build().toString();
						HttpGet get = HttpDNSConfig.queryCacheGet(url + "&");
						get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						HttpManager.executeForString(context, get);
						return null;
					}

				};
				try {
					requestTask.execute(0, apiConfig.getUrl(), "gameInfoc_check", 0);
				} catch (ValreLiaExceptionCode | HttpException | IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}

	/**
	 * Keeps a JSON list of unsent maps under the "collectApi_params_cache" preference, oldest
	 * first. It reads the stored list, appends params at the end and writes the whole list back.
	 * synchronized locks this instance only, so it orders calls made through the same CollectApi
	 * object.
	 */
	public synchronized void cacheParams(Context context, Map<String, String> params) {
		String cacheParamsStr = PrefsHelper.getString(context, "collectApi_params_cache");

		LinkedList<Map<String, String>> cacheList = (LinkedList<Map<String, String>>) JsonUtils.fromJson(cacheParamsStr);
		// A null result from fromJson starts a new, empty list.
		if(null == cacheList){
			cacheList = new LinkedList<Map<String, String>>();
		}
		// A null params returns before anything is written, so the stored cache is left as it was.
		if(null == params){
			return;
		}
        try {
			cacheList.add(params);
			// retry without the oldest entry until the serialized cache is accepted
			while(true){
				String cacheString = JsonUtils.toJson(cacheList);
				if(PrefsHelper.commit(context, cacheString)){
					PrefsHelper.putString(context, "collectApi_params_cache", cacheString);
					break;
				}else{
					// Once every entry has been removed, removeFirst throws
					// NoSuchElementException. The Throwable catch absorbs it, so nothing is saved
					// for this call.
					cacheList.removeFirst();
				}
			}
		} catch (Throwable e) {

		}
	}
}
