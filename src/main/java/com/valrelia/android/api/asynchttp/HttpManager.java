/*
 * Blocking GET calls to the SDK server over one shared Apache client. call builds the query URL
 * from key/value pairs, optionally routes it through the DNS cache, and reads the JSON envelope.
 * It returns "data" when "code" is 0 and otherwise throws that code.
 */
package com.valrelia.android.api.asynchttp;

import android.content.Context;
import android.net.Uri;

import com.valrelia.android.ValreLia;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.ValreLiaExceptionCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Blocking GETs to the SDK server; call off the main thread. */
public class HttpManager {
	private static final CloseableHttpClient client = HttpClients.createDefault();

	public static byte[] executeForBytes(HttpGet get) throws IOException, HttpException {
		// try-with-resources closes the response, releasing the connection back to the shared
		// client.
		try (CloseableHttpResponse response = client.execute(get)) {
			HttpEntity entity = response.getEntity();
			// The body is read before the status check, so even a failing response is fully
			// consumed.
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new HttpException("HTTP " + status + " " + get.getURI());
			}
			return body;
		}
	}

	public static String executeForString(Context ctx, HttpGet get) throws IOException, HttpException {
		return new String(executeForBytes(get), StandardCharsets.UTF_8);
	}

	/** GET getUrl()+path with the pairs as query; answers the "data" of {"code":0,…}, else throws the code
	 * (1101, session expired, first tells the account listener). */
	public static JSONObject call(Context ctx, String path, String... keysAndValues)
			throws ValreLiaExceptionCode, IOException, HttpException {
		Uri.Builder builder = Uri.parse(ApiConfig.getInstance().getUrl() + path).buildUpon();
		// Arguments are read in pairs. An odd trailing key is dropped, so ("a","1","b") gives
		// ?a=1, and a null value is sent as an empty string.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			builder.appendQueryParameter(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
		}
		String text = executeForString(ctx, HttpDNSConfig.queryCacheGet(builder.build().toString()));
		JSONObject json;
		try {
			json = new JSONObject(text);
			int code = json.getInt("code");
			if (code != 0) {
				// Expired session: the account listener is told before the exception is thrown.
				if (code == 1101 && ValreLia.getInstance() != null && ValreLia.getInstance().mAccountCallBack != null) {
					ValreLia.getInstance().mAccountCallBack.onAccountInvalid();
				}
				// The localized text from ErrorCodeMap wins over the server's own "message".
				String message = ValreLiaExceptionCode.getErrorMessage(code);
				throw new ValreLiaExceptionCode(code, message != null ? message : json.optString("message"));
			}
		} catch (JSONException e) {
			// A body that is not JSON, or that lacks an integer "code", becomes code -1.
			throw new ValreLiaExceptionCode(-1, e.getMessage());
		}
		JSONObject data = json.optJSONObject("data");
		// Answers an empty object when "data" is missing, so callers can use opt* calls without
		// null checks.
		return data != null ? data : new JSONObject();
	}
}
