/*
 * Keeps an IProcessSpawn handle under one key in the inherited key-value store so it can be read
 * back later, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PulseServerProcessContextImpl extends TypedContext implements IPulseServerProcessContext {
	
	private static final String PROCESS = "process";
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	/**
	 * Returns the stored handle as is, and no process is started or checked here.
	 */
	public IProcessSpawn getServerProcess() {
		return (IProcessSpawn) data.getData(PROCESS);
	}

	public void setServerProcess(IProcessSpawn spawn) {
		data.setData(PROCESS, spawn);
	}
}
