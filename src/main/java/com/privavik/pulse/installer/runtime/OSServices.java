/*
 * Static helpers for the running system: the Windows version check is delegated, and the home
 * directory comes from the user.home property.
 */
package com.privavik.pulse.installer.runtime;

import java.io.File;

public final class OSServices {

	private OSServices() {
	}

	public static boolean isWindowsVistaOrLater() {
		return com.privavik.pulse2.common.util.OSServices.isWindowsVistaOrLater();
	}

	public static File getUserHome() {
		return new File(System.getProperty("user.home"));
	}
}
