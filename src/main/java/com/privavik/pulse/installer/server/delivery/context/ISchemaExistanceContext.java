/*
 * Typed context contract for two schema facts, whether the schema exists and whether it is
 * upgradeable, both read back as Boolean.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface ISchemaExistanceContext extends ITypedContext {
	public Boolean doesSchemaExist();
	public void setSchemaExists(boolean exists);
	
	public Boolean isUpgradeableSchema();
	public void setUpgradeableSchema(Boolean upgradeable);
}
