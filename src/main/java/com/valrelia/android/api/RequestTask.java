package com.valrelia.android.api;

import java.io.IOException;

import org.apache.http.HttpException;

/** One server request; execute narrows its failures to the three its callers catch. */
public abstract class RequestTask {

	public abstract Object request(String url) throws Exception;

	public Object execute(int retry, String url, String tag, int timeout)
			throws ValreLiaExceptionCode, IOException, HttpException {
		try {
			return request(url);
		} catch (ValreLiaExceptionCode | IOException | HttpException e) {
			throw e;
		} catch (Exception e) {
			throw new ValreLiaExceptionCode(-1, e.getMessage());
		}
	}
}
