/*
 * Records whether a schema exists and whether it is upgradeable as Boolean values in the inherited
 * key-value store, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SchemaExistanceContextImpl extends TypedContext implements ISchemaExistanceContext {
	
	private static final String SCHEMA_EXISTS = "schema_exists";
	private static final String UPGRADEABLE = "upgradeable";
	
	public SchemaExistanceContextImpl() {
	}
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	/**
	 * No default applies, so a null stored value comes back as null, unlike isUpgradeableSchema.
	 */
	public Boolean doesSchemaExist() {
		return (Boolean) data.getData(SCHEMA_EXISTS);
	}

	public void setSchemaExists(boolean exists) {
		data.setData(SCHEMA_EXISTS, exists);
	}

	public Boolean isUpgradeableSchema() {
		// A null stored value reads as false, so the schema counts as not upgradeable until the
		// flag is set.
		Object data = this.data.getData(UPGRADEABLE);
		if (data == null) {
			return false;
		}
		return (Boolean)data;
	}
	
	public void setUpgradeableSchema(Boolean upgradeable) {
		data.setData(UPGRADEABLE, upgradeable);
	}

}
