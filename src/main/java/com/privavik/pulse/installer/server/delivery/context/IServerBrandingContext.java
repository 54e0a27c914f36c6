/*
 * Typed context contract for setting and reading back an organization name and a directory name,
 * both strings.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IServerBrandingContext extends ITypedContext {
	
	public void setOrganizationName(String orgName);
	public String getOrganizationName();
	
	public void setDirectoryName(String dirName);
	public String getDirectoryName();

}
