/*
 * Mutable holder of a license text, which is null until set.
 */
package com.privavik.pulse.installer.license;

public class License {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
