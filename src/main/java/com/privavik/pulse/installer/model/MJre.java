/*
 * Immutable holder of a JRE path string, the type that needsToCopyJRE takes.
 */
package com.privavik.pulse.installer.model;

public class MJre {

	private final String path;

	public MJre(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
