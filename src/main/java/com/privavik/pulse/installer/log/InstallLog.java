/*
 * Static factory of java.util.logging loggers named under one root, one each for install, io and
 * sequence messages. Logger.getLogger returns the same logger for the same name, so repeated calls
 * share it.
 */
package com.privavik.pulse.installer.log;

import java.util.logging.Logger;

public final class InstallLog {

	private static final String ROOT = "com.privavik.pulse.installer";

	private InstallLog() {
	}

	public static Logger install() {
		return Logger.getLogger(ROOT + ".install");
	}

	public static Logger io() {
		return Logger.getLogger(ROOT + ".io");
	}

	public static Logger sequence() {
		return Logger.getLogger(ROOT + ".sequence");
	}
}
