/*
 * Typed context contract for server settings: port, hostname, user name, setup password, full name
 * and an optimize-updates flag. The port is an Integer, and the flag is set as a primitive but
 * read back as a Boolean.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IPulseServerSettingsContext extends ITypedContext {
	public void setPort(Integer port);
	public Integer getPort();

	public void setHostname(String hostname);
	public String getHostname();
	
	public void setUserName(String userName);
	public String getUserName();

	public void setSetupPassword(String password);
	public String getSetupPassword();

	public void setOptimizeUpdates(boolean optimize);
	public Boolean isOptimizeUpdates();
	
	public String getFullName();
	public void setFullName(String fullName);
}
