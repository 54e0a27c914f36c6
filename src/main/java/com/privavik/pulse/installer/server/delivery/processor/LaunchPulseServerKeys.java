/*
 * Declares the configuration keys the server launch step reads, which are the executable file
 * name, the heartbeat path, the wait limit and the message for when that limit runs out, each
 * bound to its property name through @KeyMeta.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LaunchPulseServerKeys extends ConsumedKeySet {
	@KeyMeta(name="launch.pulse.server.executable.filename")
	public static final TextKey EXECUTABLE_FILENAME = new TextKey();

	/**
	 * Appended straight after "host:port" with no separator, so it should begin with a slash.
	 */
	@KeyMeta(name="launch.pulse.server.heartbeat.path")
	public static final TextKey HEARTBEAT_PATH = new TextKey();
	
	/**
	 * The launch processor adds this value to System.currentTimeMillis(), so it counts
	 * milliseconds.
	 */
	@KeyMeta(name="launch.pulse.server.timeout")
	public static final IntegerKey TIMEOUT = new IntegerKey();
	
	@KeyMeta(name="launch.pulse.server.error.timeout")
	public static final TextKey ERROR_TIMEOUT = new TextKey();		
}
