/*
 * Moves files with retries, for files that other processes may lock for a short time.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class SafeFileUtil {

	private static final int ATTEMPTS = 5;

	private SafeFileUtil() {
	}

	/**
	 * Moves from onto to, replacing it. Retries a few times, because a virus scanner or indexer
	 * may hold either file for a moment; the last failure is thrown.
	 */
	public static void safeRename(File from, File to) throws IOException {
		for (int attempt = 1;; attempt++) {
			try {
				Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return;
			} catch (IOException e) {
				if (attempt == ATTEMPTS) {
					throw new IOException("Could not rename " + from + " to " + to, e);
				}
			}
			try {
				// The back-off grows linearly: 200, 400, 600 and 800 ms between the five attempts,
				// about 2 s in all before the last one fails.
				Thread.sleep(200L * attempt);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and gives up instead of retrying.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while renaming " + from, e);
			}
		}
	}
}
