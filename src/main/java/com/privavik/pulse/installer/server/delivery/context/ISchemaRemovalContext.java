/*
 * Typed context contract for setting and reading a Boolean remove-schema decision.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface ISchemaRemovalContext extends ITypedContext {

	public void setRemoveSchema(Boolean remove);
	public Boolean shouldRemoveSchema();

}
