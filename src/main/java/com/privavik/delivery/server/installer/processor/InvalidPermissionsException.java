/*
 * Checked exception that carries only a message string.
 */
package com.privavik.delivery.server.installer.processor;

public class InvalidPermissionsException extends Exception {

	/**
	 * the serial version UID
	 */
	private static final long serialVersionUID = 1L;

	public InvalidPermissionsException(String message) {
		super(message);
	}
}
