/*
 * Holds an organization name and a directory name as strings in the inherited keyed data store,
 * each written and read under its own fixed key. validate always reports OK, so no value is
 * checked here.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ServerBrandingContextImpl extends TypedContext implements IServerBrandingContext {
	private final String ORGANIZATION_NAME = "organization_name";
	private final String DIRECTORY_NAME = "directory_name";
	
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public void setOrganizationName(String organizationName) {
		data.setData(ORGANIZATION_NAME, organizationName);
	}

	@Override
	public String getOrganizationName() {
		// The cast relies on this key being written only by setOrganizationName with a String.
		return (String) data.getData(ORGANIZATION_NAME);
	}
	
	@Override
	public void setDirectoryName(String directoryName) {
		data.setData(DIRECTORY_NAME, directoryName);
	}
	
	/**
	 * The cast relies on this key being written only by setDirectoryName with a String.
	 */
	public String getDirectoryName() {
		return (String) data.getData(DIRECTORY_NAME);
	}	
	
}
