/*
 * Typed context contract for two install flags, where the setters take primitives but
 * isInstallAsService returns a Boolean and isSkipLaunch a boolean.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDeliveryInstallOptionsContext extends ITypedContext {
	public void setInstallAsService(boolean installAsService);
	public Boolean isInstallAsService();
	
	public void setSkipLaunch(boolean skipLaunch);
	public boolean isSkipLaunch();
}
