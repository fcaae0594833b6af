/*
 * Checked exception type for Azure storage failures that carries no extra state.
 */
package com.syvonix.service.push.zumo;

public class AzureStorageException extends Exception {

	private static final long serialVersionUID = 6981392804374946582L;

}
