/*
 * ServerException for HTTP failures; getCode returns the same code as getErrorCode.
 */
package com.mellario.fsutil.exception;

/**
 * <p>HTTP status other than 200; code -1 for an I/O failure</p>
 */
public class ResponseException extends ServerException {

	public ResponseException(int code, String message) {
		super(code, message);
	}

	public int getCode() {
		return getErrorCode();
	}
}
