/*
 * Marks a not-authorized error; it carries only a message, no cause.
 */
package com.altetra.exceptions;

public class NotAuthorizedException extends AltetraException {

	public NotAuthorizedException(String msg) {
		super(msg);
	}
}
