/*
 * Wraps one HttpURLConnection. Headers and an optional body are set first; connect opens the
 * connection, sends them and stores the status; execute turns any non-200 status into a
 * ResponseException. The response stream is fetched once and cached, so getInputStream,
 * getContentLength and close all work on the connection made by the last connect. close closes
 * that stream before disconnecting.
 */
package com.mellario.fsutil.http;

import com.mellario.fsutil.exception.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>HTTP请求: 设置了请求体时为POST, 否则为GET</p>
 */
public class HttpRequest {

	protected final String url;
	/**
	 * Insertion-ordered, so headers go out in the order added; adding a name again replaces its
	 * value but keeps its first position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] body;
	protected HttpURLConnection connection;
	/**
	 * -1 until connect succeeds, and again after an I/O failure.
	 */
	protected int responseCode = -1;
	/**
	 * Cached by getInputStream so repeated calls return the same stream and closeStream closes the
	 * one actually read.
	 */
	private InputStream inputStream;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/** sends the request; throws unless the status is 200 (code -1 for an I/O failure) */
	public void execute() throws ResponseException {
		connect();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new ResponseException(responseCode, "HTTP " + responseCode + " from " + url);
		}
	}

	protected void connect() throws ResponseException {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s to connect and 20 s between reads; a timeout surfaces as an IOException and so
			// as code -1.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// A body switches the method to POST; without one HttpURLConnection sends GET.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Fixed-length mode sends Content-Length and streams the body instead of buffering
				// it.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream os = connection.getOutputStream();
				os.write(body);
				os.close();
			}
			// getResponseCode waits for the response headers, so this is where the round trip
			// completes.
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			responseCode = -1;
			throw new ResponseException(-1, e.toString());
		}
	}

	public InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			// Needs connect to have set connection; a status of 400 or above makes
			// HttpURLConnection throw here.
			inputStream = connection.getInputStream();
		}
		return inputStream;
	}

	/** the declared length of the answer, -1 when unknown */
	public long getContentLength() {
		// Before connect there is no connection, so -1 is returned as for an unknown length.
		return connection == null ? -1 : connection.getContentLengthLong();
	}

	public void closeStream() {
		try {
			// Close errors are ignored so that close can still go on to disconnect.
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
		}
		// Cleared so a later getInputStream fetches the stream again instead of returning a closed
		// one.
		inputStream = null;
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	public void close() {
		// The stream is closed before disconnect; both steps tolerate a request that never
		// connected.
		closeStream();
		disconnect();
	}
}
