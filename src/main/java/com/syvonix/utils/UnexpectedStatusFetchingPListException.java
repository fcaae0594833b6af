/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package com.syvonix.utils;

public class UnexpectedStatusFetchingPListException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnexpectedStatusFetchingPListException(String message) {
		super(message);
	}
}
