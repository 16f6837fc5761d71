/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.exception.HttpException), which no registry serves: a failed
 * request (an HTTP status >= 300 or an I/O error).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
