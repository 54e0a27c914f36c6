/*
 * Stores a local hostname string under one key in the inherited key-value store and returns it
 * cast back. No lookup or format check is done, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LocalHostnameContextImpl extends TypedContext implements ILocalHostnameContext {
	
	private static final String HOSTNAME = "hostname";
	
	public LocalHostnameContextImpl() {
	}
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public String getHostname() {
		return (String) data.getData(HOSTNAME);
	}

	public void setHostname(String hostname) {
		data.setData(HOSTNAME, hostname);
	}

}
