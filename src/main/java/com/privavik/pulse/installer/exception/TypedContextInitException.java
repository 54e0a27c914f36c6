/*
 * Checked exception with a message, thrown by TypedContext.init when it gets null data.
 */
package com.privavik.pulse.installer.exception;

public class TypedContextInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public TypedContextInitException(String message) {
		super(message);
	}
}
