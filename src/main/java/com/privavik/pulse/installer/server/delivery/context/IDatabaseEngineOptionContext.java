/*
 * Typed context contract for setting and reading back the chosen DatabaseEngine option.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDatabaseEngineOptionContext extends ITypedContext {

	public void setEngineOption(DatabaseEngine engine);
	public DatabaseEngine getEngineOption();
}
