/*
 * Optional host-to-address cache for GET requests. The first request for a host starts a
 * background lookup and goes out unchanged. Later requests go to the cached address and carry a
 * Host header, so the server still sees the original name.
 */
package com.valrelia.android.api.asynchttp;

import com.fast.android.dns.util.ThreadPoolManager;
import com.valrelia.android.utils.LogUtils;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

/** Optional DNS cache: once a host is resolved, its URLs go to the address with a Host header. */
public class HttpDNSConfig {
	/**
	 * volatile so a change made on one thread is seen by request threads.
	 */
	private static volatile boolean enabled;
	private static final Map<String, String> addresses = new ConcurrentHashMap<String, String>();

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static HttpGet queryCacheGet(String url) {
		URI uri = URI.create(url);
		final String host = uri.getHost();
		// Returns the plain request when the cache is off or the URL has no host.
		if (!enabled || host == null) {
			return new HttpGet(url);
		}
		String address = addresses.get(host);
		if (address == null) {
			ThreadPoolManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						String ip = InetAddress.getByName(host).getHostAddress();
						// IPv6 literals contain ':' and need brackets to sit in a URL authority.
						addresses.put(host, ip.contains(":") ? "[" + ip + "]" : ip);
					} catch (Exception e) {
						LogUtils.printExceptionStackTrace(e);
					}
				}
			});
			return new HttpGet(url);
		}
		HttpGet get = new HttpGet(url.replaceFirst(Pattern.quote(host), address));
		get.addHeader("Host", uri.getPort() == -1 ? host : host + ":" + uri.getPort());
		return get;
	}
}
