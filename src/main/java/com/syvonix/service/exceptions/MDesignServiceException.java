/*
 * Checked exception carrying only a message; the shell activity logs it when connecting or
 * configuring the notifications client fails.
 */
package com.syvonix.service.exceptions;

public class MDesignServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public MDesignServiceException(String message) {
		super(message);
	}
}
