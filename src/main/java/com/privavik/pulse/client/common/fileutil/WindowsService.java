/*
 * Runs sc.exe once per operation to query, start, stop, delete or create one named Windows
 * service, and turns any unexpected exit code into a WindowsNativeException. Only createNew reads
 * the values given to the setters, and it passes them to sc.exe as option-name and value argument
 * pairs, so path, display name, start type, error control and service types must all be set before
 * it runs. The other operations need only the service name. Every operation goes through sc, which
 * waits for sc.exe to exit before returning.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A service of the Windows service control manager, driven through Windows' own service control
 * program (sc.exe), whose exit status is the Win32 error code of the failed call.
 */
public class WindowsService {

	/**
	 * scValue is the word that createNew passes to sc.exe after "error=".
	 */
	public enum ErrorControl {
		SERVICE_ERROR_NORMAL("normal");

		private final String scValue;

		ErrorControl(String scValue) {
			this.scValue = scValue;
		}
	}

	/**
	 * scValue is the word that createNew passes after "type=", once for each member of the set.
	 */
	public enum ServiceType {
		SERVICE_WIN32_OWN_PROCESS("own");

		private final String scValue;

		ServiceType(String scValue) {
			this.scValue = scValue;
		}
	}

	/**
	 * scValue is the word that createNew passes after "start=".
	 */
	public enum StartType {
		SERVICE_AUTO_START("auto");

		private final String scValue;

		StartType(String scValue) {
			this.scValue = scValue;
		}
	}

	/**
	 * Serves as the error code when sc.exe cannot be run at all or the wait is interrupted, since
	 * there is then no exit status.
	 */
	private static final int ERROR_NOT_SUPPORTED = 50;
	private static final int ERROR_SERVICE_ALREADY_RUNNING = 1056;
	private static final int ERROR_SERVICE_DOES_NOT_EXIST = 1060;

	private final String serviceName;
	private ErrorControl errorControl;
	private File path;
	private String displayName;
	private Set<ServiceType> serviceType;
	private StartType startType;

	public WindowsService(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * True if the service exists and could be opened.
	 */
	public boolean open() throws WindowsNativeException {
		// ERROR_SERVICE_DOES_NOT_EXIST is accepted, so a missing service gives false instead of an
		// exception; any other non-zero code still throws.
		return sc(ERROR_SERVICE_DOES_NOT_EXIST, "query", serviceName) == 0;
	}

	/**
	 * Starts the service; a service that runs already fails with an IllegalStateException.
	 */
	public void start() throws WindowsNativeException {
		// sc can return no other non-zero code here, so any non-zero result means
		// ERROR_SERVICE_ALREADY_RUNNING.
		if (sc(ERROR_SERVICE_ALREADY_RUNNING, "start", serviceName) != 0) {
			throw new IllegalStateException("Could not start service.  It is already running.");
		}
	}

	public void stop() throws WindowsNativeException {
		// With expected 0, every non-zero exit throws, including the one for a missing service.
		sc(0, "stop", serviceName);
	}

	public void remove() throws WindowsNativeException {
		// With expected 0, any non-zero exit of the delete throws.
		sc(0, "delete", serviceName);
	}

	public void createNew() throws WindowsNativeException {
		// A null path, startType or errorControl fails here with NullPointerException; sc.exe
		// takes each option name and its value as separate arguments, so "binPath=" and the path
		// are two entries.
		List<String> args = new ArrayList<String>(Arrays.asList("create", serviceName, "binPath=", path.getAbsolutePath(),
				"DisplayName=", displayName, "start=", startType.scValue, "error=", errorControl.scValue));
		// One "type=" pair is added per set member; an empty set adds none, and a null set throws
		// here.
		for (ServiceType type : serviceType) {
			args.add("type=");
			args.add(type.scValue);
		}
		sc(0, args.toArray(new String[args.size()]));
	}

	/**
	 * Releases the service handles; sc.exe holds none between calls.
	 */
	public void dispose() {
	}

	/**
	 * Runs sc.exe and returns its exit code when it is 0 or the expected one; any other code fails.
	 */
	private int sc(int expected, String... args) throws WindowsNativeException {
		List<String> command = new ArrayList<String>();
		command.add("sc.exe");
		command.addAll(Arrays.asList(args));
		String output;
		int code;
		try {
			// Merging stderr into stdout lets one read drain both streams, so sc.exe cannot stall
			// on a full error pipe, and its error text reaches the failure message.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Closing stdin tells sc.exe at once that no input will come.
			process.getOutputStream().close();
			output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
			// All output is read before waitFor, so the wait never hangs on a process that is
			// still blocked writing.
			code = process.waitFor();
		} catch (IOException e) {
			throw new WindowsNativeException(ERROR_NOT_SUPPORTED, "Cannot run sc.exe for the Windows service "
					+ serviceName + ": " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new WindowsNativeException(ERROR_NOT_SUPPORTED, "Interrupted while sc.exe " + args[0] + " ran");
		}
		// Example: sc(ERROR_SERVICE_DOES_NOT_EXIST, ...) returns 0 or 1060, while an exit code of
		// 5 throws with code 5 and sc.exe's output.
		if (code != 0 && code != expected) {
			throw new WindowsNativeException(code, "sc.exe " + args[0] + " " + serviceName + " failed: " + output);
		}
		return code;
	}

	public void setErrorControl(ErrorControl errorControl) {
		this.errorControl = errorControl;
	}

	public void setPath(File path) {
		this.path = path;
	}

	public void setServiceDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setServiceType(Set<ServiceType> serviceType) {
		this.serviceType = serviceType;
	}

	public void setStartType(StartType startType) {
		this.startType = startType;
	}
}
