/*
 * Exposes responseCode so callers such as DeltaUpdate can check the status after execute.
 */
package com.mellario.fsutil.http;

import com.mellario.fsutil.exception.ResponseException;

/**
 * <p>GET请求: execute 不因状态码抛出, 由 getResponseCode 判断</p>
 */
public class HttpGetRequest extends HttpRequest {

	public HttpGetRequest(String url) {
		super(url);
	}

	@Override
	public void execute() throws ResponseException {
		// Only an I/O failure throws here, with code -1 and responseCode set to -1.
		connect();
	}

	public int getResponseCode() {
		return responseCode;
	}
}
