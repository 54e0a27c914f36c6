/*
 * Typed context contract for setting and reading back an IProcessSpawn server process handle.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.installer.context.ITypedContext;

public interface IPulseServerProcessContext extends ITypedContext {
	public IProcessSpawn getServerProcess();
	public void setServerProcess(IProcessSpawn spawn);
}
