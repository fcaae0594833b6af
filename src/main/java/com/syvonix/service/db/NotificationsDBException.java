/*
 * Checked exception that NotificationsDB throws in place of a SQLException, keeping its message.
 */
package com.syvonix.service.db;

public class NotificationsDBException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotificationsDBException(String message) {
		super(message);
	}
}
