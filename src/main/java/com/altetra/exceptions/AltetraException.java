/*
 * Unchecked base for the SDK's errors, optionally keeping an underlying cause.
 */
package com.altetra.exceptions;

public class AltetraException extends RuntimeException {

	public AltetraException(String msg) {
		super(msg);
	}

	public AltetraException(String msg, Throwable e) {
		super(msg, e);
	}
}
