/*
 * Wraps a started java.lang.Process so that callers see only its exit code, through IProcessSpawn.
 */
package com.privavik.pulse.client.common.fileutil;

public class ProcessSpawn implements IProcessSpawn {

	private final Process process;

	public ProcessSpawn(Process process) {
		this.process = process;
	}

	public int exitValue() {
		return process.exitValue();
	}
}
