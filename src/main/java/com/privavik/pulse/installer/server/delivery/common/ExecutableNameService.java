/*
 * Turns a configured base name into an executable or ini file name for the OS that Platform.getOS
 * reports. On Windows, .exe or .ini is added unless already present, so pulse becomes pulse.exe.
 * On Linux and macOS, executables keep the configured name and ini names get .ini. Any other OS
 * throws IllegalStateException.
 */
package com.privavik.pulse.installer.server.delivery.common;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import org.eclipse.core.runtime.Platform;

public class ExecutableNameService {
	public static String getExecutableFilename(IConfigurationContext ctx,
			TextKey key) {
		String value = ctx.get(key);
		String os = Platform.getOS();
		if ("win32".equals(os)) {
			if (value.endsWith(".exe")) {
				return value;
			}
			return value + ".exe";
		} else if ("linux".equals(os)) {
			return value;
		} else if ("macosx".equals(os)) {
			return value;
		}
		throw new IllegalStateException("Unsupported os [" + os + "]");
	}

	public static String getINIFilename(IConfigurationContext ctx, TextKey key) {
		String value = ctx.get(key);
		String os = Platform.getOS();
		if ("win32".equals(os)) {
			if (value.endsWith(".ini")) {
				return value;
			}
			return value + ".ini";
		} else if ("linux".equals(os)) {
			return value + ".ini";
		} else if ("macosx".equals(os)) {
			if ("eclipse".equals(value)){
				return "eclipse.ini";
			}
			return value + ".ini";
		}
		throw new IllegalStateException("Unsupported os [" + os + "]");
	}
}
