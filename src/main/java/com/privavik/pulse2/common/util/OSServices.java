/*
 * Detects the Windows version and whether the current process runs elevated.
 */
package com.privavik.pulse2.common.util;

import java.io.IOException;

public final class OSServices {

	private OSServices() {
	}

	/**
	 * True on Windows NT 6.0 (Vista) or later.
	 */
	public static boolean isWindowsVistaOrLater() {
		if (!System.getProperty("os.name", "").startsWith("Windows")) {
			return false;
		}
		try {
			// Only the major number counts: os.version "6.1" splits to "6" and passes, "5.1"
			// fails, and a non-numeric first part fails.
			return Integer.parseInt(System.getProperty("os.version", "0").split("\\.")[0]) >= 6;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isVistaOrHigherAndNotRunningAsAdministrator() {
		return isWindowsVistaOrLater() && !isElevatedAdministrator();
	}

	// "net session" succeeds only in an elevated administrator process.
	private static boolean isElevatedAdministrator() {
		try {
			ProcessMonitor monitor = ProcessMonitor.exec(null, new String[] { "net", "session" });
			// A process still running after 10 s is killed and counts as an error, so a hang reads
			// as not elevated.
			monitor.waitForTermination(10000L);
			return !monitor.hasError();
		} catch (IOException e) {
			return false;
		}
	}
}
