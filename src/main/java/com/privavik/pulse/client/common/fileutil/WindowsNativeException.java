/*
 * Checked exception that keeps a Win32 error code for getErrorCode and also appends it to the
 * message text.
 */
package com.privavik.pulse.client.common.fileutil;

/**
 * A failed Windows system call, with its Win32 error code.
 */
public class WindowsNativeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public WindowsNativeException(int errorCode, String message) {
		// Example: code 1060 with message "x" gives the text "x (Windows error 1060)".
		super(message + " (Windows error " + errorCode + ")");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
