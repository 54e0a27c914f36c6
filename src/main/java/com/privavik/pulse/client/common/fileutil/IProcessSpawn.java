package com.privavik.pulse.client.common.fileutil;

/**
 * Handle of a spawned process.
 */
public interface IProcessSpawn {

	/**
	 * The exit code; throws IllegalThreadStateException while the process still runs.
	 */
	int exitValue();
}
