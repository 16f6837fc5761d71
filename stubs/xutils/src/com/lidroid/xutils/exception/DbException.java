/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.exception.DbException), which no registry serves. Checked:
 * every caller wraps its DbUtils calls in try/catch (DbException).
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
