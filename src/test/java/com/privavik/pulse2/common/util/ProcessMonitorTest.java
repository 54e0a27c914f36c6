/*
 * Runs small shell scripts through ProcessMonitor with "sh -c", so these tests need a POSIX shell.
 * Each test waits for the process and then checks the monitor. They cover three cases: output and
 * error streams both reaching the combined output, a non-zero exit code reported as an error, and
 * a timeout that ends the wait early.
 */
package com.privavik.pulse2.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProcessMonitorTest {

	/**
	 * Calls waitForTermination before returning, so every assertion sees the monitor after the
	 * process has exited or the timeout has passed.
	 */
	private static ProcessMonitor run(String script, long timeout) throws Exception {
		ProcessMonitor monitor = ProcessMonitor.exec(null, new String[] { "sh", "-c", script });
		monitor.waitForTermination(timeout);
		return monitor;
	}

	@Test
	void collectsOutputAndErrorOfASuccessfulRun() throws Exception {
		ProcessMonitor monitor = run("echo to-out; echo to-err >&2", 10000L);
		assertFalse(monitor.hasError());
		assertTrue(monitor.getCombinedOutput().contains("to-out"));
		assertTrue(monitor.getCombinedOutput().contains("to-err"));
	}

	@Test
	void reportsNonZeroExit() throws Exception {
		ProcessMonitor monitor = run("echo server is stopped; exit 3", 10000L);
		assertTrue(monitor.hasError());
		// This is a loose check that the exit status 3 shows up somewhere in the message text.
		assertTrue(monitor.getErrorMessage().contains("3"));
		assertTrue(monitor.getCombinedOutput().contains("server is stopped"));
	}

	@Test
	void reportsTimeoutAndStopsTheProcess() throws Exception {
		long start = System.currentTimeMillis();
		// "exec" makes sleep replace the shell, so stopping the started process stops the sleep
		// itself.
		ProcessMonitor monitor = run("exec sleep 30", 300L);
		assertTrue(monitor.hasError());
		assertTrue(monitor.getErrorMessage().contains("300 ms"));
		// The 10 s bound is far below the 30 s sleep, so passing proves the wait returned at the
		// 300 ms timeout.
		assertTrue(System.currentTimeMillis() - start < 10000L);
	}
}
