/*
 * Picks the opener by os.name: rundll32 with the URL handler on Windows, open on macOS and
 * xdg-open elsewhere. It then resolves that program to a full path and starts it.
 */
package com.privavik.pulse.installer.module.ui.result;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/** Opens a URL with the desktop's default handler. */
public final class BrowserServices {

	private BrowserServices() {
	}

	public static void openURL(URL url) throws IOException {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String[] command;
		if (os.startsWith("windows")) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toString() };
		} else if (os.startsWith("mac")) {
			command = new String[] { "open", url.toString() };
		} else {
			command = new String[] { "xdg-open", url.toString() };
		}
		// Looked up at call time in the PATH, or in the folders the property installer.path names instead.
		String path = System.getProperty("installer.path", System.getenv("PATH"));
		// The first folder holding an executable of that name wins. If none does, the bare name is
		// left for ProcessBuilder to resolve.
		for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
			if (new File(dir, command[0]).canExecute()) {
				command[0] = new File(dir, command[0]).getPath();
				break;
			}
		}
		// The handler is not waited for: a browser may keep running long after the installer.
		new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}
}
