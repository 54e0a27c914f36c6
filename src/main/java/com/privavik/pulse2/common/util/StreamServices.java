/*
 * Static stream helper; copy relies on InputStream.transferTo, which reads until end of stream and
 * writes each chunk to the output as it goes.
 */
package com.privavik.pulse2.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamServices {

	private StreamServices() {
	}

	/**
	 * Copies until the end of the input and returns the byte count. Neither stream is closed, so a
	 * zip or tar stream can go on to its next entry and a socket can still be read.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
