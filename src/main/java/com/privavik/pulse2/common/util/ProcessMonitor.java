/*
 * Runs beside one external process. The constructor closes the process's input and starts two
 * daemon threads that copy stdout and stderr into a shared StringBuffer. waitForTermination then
 * waits, kills the process on timeout and joins the readers. Errors from any thread go through
 * fail, which keeps only the first message, so callers should call waitForTermination before
 * reading hasError, getErrorMessage or getCombinedOutput.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

/**
 * Drains the standard output and error of a process into one text while it runs, and records
 * instead of throwing whether it failed: a timeout (the process is then killed), a non-zero exit
 * or a broken stream.
 */
public class ProcessMonitor {

	private static final long DRAIN_WAIT = 5000L;

	private final Process process;
	/**
	 * StringBuffer is synchronized, so both reader threads can append; their chunks interleave in
	 * arrival order.
	 */
	private final StringBuffer output = new StringBuffer();
	private final Thread[] drains;
	private volatile String errorMessage;

	public ProcessMonitor(Process process) {
		this.process = process;
		try {
			process.getOutputStream().close();
		} catch (IOException e) {
			// the child simply sees no input
		}
		drains = new Thread[] { drain(process.getInputStream()), drain(process.getErrorStream()) };
	}

	/**
	 * Starts the command in the directory (null = current) and monitors it. Only a failure to start
	 * throws.
	 */
	public static ProcessMonitor exec(File workingDir, String[] command) throws IOException {
		return new ProcessMonitor(new ProcessBuilder(command).directory(workingDir).start());
	}

	private Thread drain(final InputStream stream) {
		Thread thread = new Thread("process output") {
			@Override
			public void run() {
				char[] buffer = new char[4096];
				try (Reader reader = new InputStreamReader(stream)) {
					int n;
					while ((n = reader.read(buffer)) != -1) {
						output.append(buffer, 0, n);
					}
				} catch (IOException e) {
					fail("Reading the process output failed: " + e.getMessage());
				}
			}
		};
		// Daemon threads cannot keep the JVM alive if a child process holds a stream open.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * The synchronized check-then-set keeps the first failure and drops every later one.
	 */
	private synchronized void fail(String message) {
		if (errorMessage == null) {
			errorMessage = message;
		}
	}

	/**
	 * Waits up to timeoutMillis for the process to end; a process still running then is killed.
	 * The output is awaited a few seconds more: a child the process left running may keep it open.
	 */
	public void waitForTermination(long timeoutMillis) {
		try {
			if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
				// Recorded before the kill, so a read error that follows it cannot take the slot
				// of the timeout message.
				fail("The process did not finish within " + timeoutMillis + " ms and was stopped");
				process.destroyForcibly();
			} else if (process.exitValue() != 0) {
				fail("The process exited with code " + process.exitValue());
			}
			for (Thread drain : drains) {
				drain.join(DRAIN_WAIT);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller and leaves no process running.
			Thread.currentThread().interrupt();
			process.destroyForcibly();
			fail("Interrupted while waiting for the process");
		}
	}

	public boolean hasError() {
		return errorMessage != null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getCombinedOutput() {
		return output.toString();
	}
}
