/*
 * Marks a forbidden error, catchable as any AltetraException or RuntimeException.
 */
package com.altetra.exceptions;

public class ForbiddenException extends AltetraException {

	public ForbiddenException(String msg) {
		super(msg);
	}
}
