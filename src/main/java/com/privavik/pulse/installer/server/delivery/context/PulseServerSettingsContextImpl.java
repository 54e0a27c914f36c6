/*
 * Holds server settings (port, hostname, user name, setup password, full name and an
 * optimize-updates flag) as typed values in the inherited key-value store, with one key constant
 * per setting. Each getter casts back what its setter stored, with no default, parsing or range
 * check. validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PulseServerSettingsContextImpl extends TypedContext implements IPulseServerSettingsContext {

	private static final String	HOSTNAME		= "hostname";
	private static final String	SETUP_PASSWORD	= "setup_password";
	private static final String	USER_NAME		= "user_name";
	private static final String	PORT			= "port";
	private static final String	OPTIMIZE		= "optimize";
	private static final String FULL_NAME		= "full_name";

	/**
	 * Only delegates to TypedContext.init with the same arguments and adds nothing.
	 */
	@Override
	public void init(IScopedContextProvider scopedProvider, IInstallerContextData data) throws TypedContextInitException {
		super.init(scopedProvider, data);
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public void setPort(Integer port) {
		// The Integer is stored unchanged, with no port range check.
		data.setData(PORT, port);
	}

	@Override
	public Integer getPort() {
		return (Integer) data.getData(PORT);
	}

	@Override
	public void setHostname(String hostname) {
		data.setData(HOSTNAME, hostname);
	}

	@Override
	public String getHostname() {
		return (String) data.getData(HOSTNAME);
	}

	@Override
	public String getSetupPassword() {
		return (String) data.getData(SETUP_PASSWORD);
	}

	@Override
	public void setSetupPassword(String password) {
		data.setData(SETUP_PASSWORD, password);
	}

	@Override
	public void setOptimizeUpdates(boolean optimize) {
		// The primitive is autoboxed to a Boolean, which isOptimizeUpdates casts back.
		data.setData(OPTIMIZE, optimize);
	}

	@Override
	public Boolean isOptimizeUpdates() {
		// No default applies, so a null stored value reaches callers as null, and unboxing it into
		// a boolean would throw NullPointerException.
		return (Boolean) data.getData(OPTIMIZE);
	}

	@Override
	public void setUserName(String userName) {
		data.setData(USER_NAME, userName);
	}

	@Override
	public String getUserName() {
		return (String) data.getData(USER_NAME);
	}

	@Override
	public String getFullName() {
		return (String) data.getData(FULL_NAME);
	}

	@Override
	public void setFullName(String fullName) {
		data.setData(FULL_NAME, fullName);
	}

}
