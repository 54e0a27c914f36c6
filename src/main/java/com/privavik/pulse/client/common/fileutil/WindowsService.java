package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.util.Set;

/**
 * A service of the Windows service control manager. This build has no access to the service
 * control manager, so every operation on it fails with ERROR_NOT_SUPPORTED.
 */
public class WindowsService {

	public enum ErrorControl {
		SERVICE_ERROR_NORMAL
	}

	public enum ServiceType {
		SERVICE_WIN32_OWN_PROCESS
	}

	public enum StartType {
		SERVICE_AUTO_START
	}

	private static final int ERROR_NOT_SUPPORTED = 50;

	private final String serviceName;
	private ErrorControl errorControl;
	private File path;
	private String displayName;
	private Set<ServiceType> serviceType;
	private StartType startType;

	public WindowsService(String serviceName) {
		this.serviceName = serviceName;
	}

	private WindowsNativeException unsupported(String operation) {
		return new WindowsNativeException(ERROR_NOT_SUPPORTED, "Cannot " + operation + " the Windows service "
				+ serviceName + ": the service control manager is not available on " + System.getProperty("os.name"));
	}

	/**
	 * True if the service exists and could be opened.
	 */
	public boolean open() throws WindowsNativeException {
		throw unsupported("open");
	}

	public void start() throws WindowsNativeException {
		throw unsupported("start");
	}

	public void stop() throws WindowsNativeException {
		throw unsupported("stop");
	}

	public void remove() throws WindowsNativeException {
		throw unsupported("remove");
	}

	public void createNew() throws WindowsNativeException {
		throw unsupported("create (" + displayName + ", " + path + ", " + serviceType + ", " + startType + ", "
				+ errorControl + ")");
	}

	/**
	 * Releases the service handles; nothing is held when nothing could be opened.
	 */
	public void dispose() {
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
