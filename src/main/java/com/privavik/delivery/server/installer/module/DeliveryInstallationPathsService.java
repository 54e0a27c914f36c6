/*
 * Works out the default install locations for the current OS, for either an all-users or a
 * per-user install. getDefaultBaseDirectory picks a product folder under a system location or the
 * user's home, and the server and data directory methods append a child folder to that base. A
 * null result means no default is known: the OS is not Windows, macOS or Linux, or on Windows the
 * needed environment variable is missing.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.runtime.OSServices;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class DeliveryInstallationPathsService {

	/**
	 * On Windows, an all-users install prefers the 32-bit program files folder and falls back to
	 * the plain one; a per-user install uses the local app-data folder on Vista or later. For
	 * example, ProgramFiles(x86)=C:\Program Files (x86) gives that folder plus the product
	 * directory.
	 */
	public static IPath getDefaultBaseDirectory(boolean allUsers) {
		String runningOS = Platform.getOS();
		String programFiles = null;
		if (runningOS.equals(Platform.OS_WIN32)) {
			if (allUsers) {
				programFiles = System.getenv("ProgramFiles(x86)");
				if (programFiles == null)
					programFiles = System.getenv("ProgramFiles");
			} else {
				if (OSServices.isWindowsVistaOrLater()) {
					// Windows Vista or Win7 or higher
					programFiles = System.getenv("LOCALAPPDATA");
				} else {
					// Windows XP
					programFiles = System.getenv("ProgramFiles");
				}
			}
			if (programFiles == null)
				return null;
			return new Path(programFiles).append("/Secure Delivery Center");
		} else if (runningOS.equals(Platform.OS_MACOSX)) {
			if (allUsers) {
				return new Path("/Applications/Secure Delivery Center");
			} else {
				// Per-user macOS installs test whether /Applications is writable by creating and
				// then deleting a hidden file, with the current time in its name; if creation
				// throws IOException, the user's own Applications folder is used instead.
				File testFile = new File("/Applications/.test" + System.currentTimeMillis());
				try {
					testFile.createNewFile();
					testFile.delete();
					return new Path("/Applications/Secure Delivery Center");
				} catch (IOException e) {
					// cannot use /Applications, fall-back to user home
				}
				return new Path(OSServices.getUserHome().getAbsolutePath()).append("Applications/Secure Delivery Center");
			}
		} else if (runningOS.equals(Platform.OS_LINUX)) {
			if (allUsers) {
				return new Path("/usr/local/secure-delivery-center");
			} else {
				return new Path(OSServices.getUserHome().getAbsolutePath()).append("/secure-delivery-center");
			}
		}
		return null;
	}


	/**
	 * Returns null whenever the base directory is unknown, so callers must handle a missing
	 * default.
	 */
	public static IPath getDefaultServerInstallDirectory(boolean allUsers) {
		IPath path = getDefaultBaseDirectory(allUsers);
		if (path == null)
			return null;
		return path.append("/Server");
	}

	public static IPath getDefaultServerDataDirectory(boolean allUsers) {
		IPath path = getDefaultBaseDirectory(allUsers);
		if (path == null)
			return null;
		return path.append("/Data Files");
	}
}
