/*
 * Holds two separate SortedProperties sets, the existing general properties and the existing
 * database properties, in the inherited key-value store, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse2.common.util.SortedProperties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryExistingServerPropertiesContextImpl extends TypedContext implements IDeliveryExistingServerPropertiesContext {
	
	/**
	 * Two distinct keys keep the two sets apart, so setting one never replaces the other.
	 */
	private static final String PROPS = "props";
	private static final String CONFIG_PROPS = "config_props";
	
	public DeliveryExistingServerPropertiesContextImpl() {
		
	}
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public void setExistingProperties(SortedProperties properties) {
		data.setData(PROPS, properties);
	}

	/**
	 * Returns whatever the store holds under PROPS, cast to SortedProperties, and builds no
	 * default.
	 */
	public SortedProperties getExistingProperties() {
		return (SortedProperties) data.getData(PROPS);
	}

	public void setExistingDatabaseProperties(SortedProperties properties) {
		data.setData(CONFIG_PROPS, properties);
	}

	public SortedProperties getExistingDatabaseProperties() {
		return (SortedProperties) data.getData(CONFIG_PROPS);
	}

}
