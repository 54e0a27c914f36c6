/*
 * Stores the chosen DatabaseEngine under one key in the inherited key-value store and returns it
 * cast back, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DatabaseEngineOptionImpl extends TypedContext implements IDatabaseEngineOptionContext {

	private static final String OPTION = "engine_option";

	public DatabaseEngineOptionImpl() {
	}
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public void setEngineOption(DatabaseEngine engine) {
		data.setData(OPTION, engine);
	}

	/**
	 * No default applies, so whatever the store holds for the key, null included, is returned as
	 * is.
	 */
	public DatabaseEngine getEngineOption() {
		return (DatabaseEngine)data.getData(OPTION);
	}

}
