/*
 * Stores one remove-schema flag in the inherited keyed data store and reads it back. validate
 * always reports OK.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SchemaRemovalContextImpl extends TypedContext implements ISchemaRemovalContext {
	private final String REMOVE_SCHEMA = "remove_schema";
	
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public void setRemoveSchema(Boolean removeSchema) {
		data.setData(REMOVE_SCHEMA, removeSchema);
	}

	@Override
	public Boolean shouldRemoveSchema() {
		// A missing value reads as false rather than null, so callers can unbox the result without
		// a null check.
		if (data.getData(REMOVE_SCHEMA) == null) {
			return false;
		}
		
		return (Boolean) data.getData(REMOVE_SCHEMA);
	} 
	

}
