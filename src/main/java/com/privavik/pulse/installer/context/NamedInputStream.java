/*
 * Wraps a stream and carries a name with it. FilterInputStream passes reads and close on to the
 * wrapped stream, and toString returns the name, so log messages show it.
 */
package com.privavik.pulse.installer.context;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NamedInputStream extends FilterInputStream {

	private final String name;

	public NamedInputStream(String name, InputStream in) {
		super(in);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
