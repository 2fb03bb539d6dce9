/*
 * Marks a bad-request error; being unchecked, it needs no throws clause.
 */
package com.altetra.exceptions;

public class BadRequestException extends AltetraException {

	public BadRequestException(String msg) {
		super(msg);
	}
}
