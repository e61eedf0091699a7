/*
 * Turns a URL, an HTTP method, parameters and headers into an OkHttp Request. The fluent setters
 * only store values, and build reads them once. Headers are copied as they are, then parameters
 * become a query string for GET or a form body for POST. The encode flag decides whether parameter
 * values are URL-encoded as UTF-8 here before they are placed.
 */
package com.valrelia.android.dc.net;

import android.text.TextUtils;

import com.valrelia.android.dc.domain.model.HttpMethod;
import com.valrelia.android.dc.utils.LogUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Description：请求构建器
 * 构建okhttp request
 */
public class RequestBuilder {

    private String baseUrl;
    private HttpMethod method;
    private Map<String, Object> parameters;
    private Map<String, String> headers;
    private boolean encode;

    public RequestBuilder() {
    }

    public RequestBuilder baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;

        return this;
    }

    public RequestBuilder encode(boolean encode) {
        this.encode = encode;
        return this;
    }

    public RequestBuilder method(HttpMethod method) {
        this.method = method;

        return this;
    }

    public RequestBuilder addParameter(String key, Object value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }

        parameters.put(key, value);

        return this;
    }

    /**
     * The map is kept, not copied, so later addParameter calls write into the caller's map.
     */
    public RequestBuilder parameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    public RequestBuilder addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(key, value);

        return this;
    }

    public RequestBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public Request build() {
        if (TextUtils.isEmpty(baseUrl)) {
            // An empty or null baseUrl yields a null Request, which callers must check before
            // executing.
            return null;
        }

        Request.Builder okHttpReqBuilder = new Request.Builder();
        //添加到Headers中
        if (headers != null && !headers.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                okHttpReqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        StringBuilder urlHolder = new StringBuilder(baseUrl);

        if (parameters == null || parameters.isEmpty()) {
            okHttpReqBuilder.url(urlHolder.toString());
        } else {
            // GET parameters are appended only when baseUrl has no '?'. In that case, and for any
            // method other than GET or POST, the parameters are not sent and the URL is used
            // unchanged.
            if (method == HttpMethod.GET && !baseUrl.contains("?")) {
                urlHolder.append('?');

                Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    urlHolder.append(entry.getKey()).append('=');

                    String value = String.valueOf(entry.getValue());
                    //需要编码，并防止NPE
                    if (encode) {
                        try {
                            value = URLEncoder.encode(value, "UTF-8");
                        } catch (Exception e) {
                            // If encoding throws, the raw value is appended as it was.
                            LogUtils.printExceptionStackTrace(e);
                        }
                    }
                    urlHolder.append(value).append('&');
                }

                //去掉最后一个&
                urlHolder.deleteCharAt(urlHolder.length() - 1);
            } else if (method == HttpMethod.POST) {
                FormBody.Builder formBuilder = new FormBody.Builder();

                Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    String key = entry.getKey();
                    String value = String.valueOf(entry.getValue());
                    //需要编码，并防止NPE
                    if (encode) {
                        try {
                            // addEncoded treats the value as already encoded, so FormBody does not
                            // encode it twice; the key is passed unencoded.
                            formBuilder.addEncoded(key, URLEncoder.encode(value, "UTF-8"));
                        } catch (Exception e) {
                            LogUtils.printExceptionStackTrace(e);
                            formBuilder.add(key, value);
                        }
                    } else {
                        // Without the flag, FormBody.Builder.add performs its own form encoding.
                        formBuilder.add(key, value);
                    }
                }

                FormBody formBody = formBuilder.build();
                okHttpReqBuilder.post(formBody);
            }
            // For POST the URL stays as baseUrl, since the parameters went into the body.
            okHttpReqBuilder.url(urlHolder.toString());
        }

        return okHttpReqBuilder.build();
    }

}
