/*
 * Checked exception that carries an int error code next to its message.
 */
package com.mellario.fsutil.exception;

public class ServerException extends Exception {

	private final int errorCode;

	public ServerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
