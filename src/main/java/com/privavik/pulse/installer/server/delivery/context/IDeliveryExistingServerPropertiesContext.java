/*
 * Typed context contract for two separate SortedProperties sets, the existing general properties
 * and the existing database properties, each with its own setter and getter.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.common.util.SortedProperties;

public interface IDeliveryExistingServerPropertiesContext extends ITypedContext {
	public void setExistingProperties(SortedProperties properties);
	public SortedProperties getExistingProperties();

	public void setExistingDatabaseProperties(SortedProperties properties);
	public SortedProperties getExistingDatabaseProperties();
}
