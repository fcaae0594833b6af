/*
 * Checked exception whose message describes a document viewer failure and is passed back through
 * the plugin callback.
 */
package com.quamerex.mdesign.plugins.documentviewer;

public class ViewDocumentException extends Exception {

	private static final long serialVersionUID = -5000720059206019135L;

	public ViewDocumentException(String message) {
		super(message);
	}
}
