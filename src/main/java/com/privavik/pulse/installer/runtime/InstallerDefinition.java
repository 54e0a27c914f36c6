/*
 * Bundles what one installer run needs: the product name that selects the configuration and
 * payload, the model instance, the top sequence and an optional configuration overlay. All of it
 * is fixed at construction except the overlay, which the fluent setter adds.
 */
package com.privavik.pulse.installer.runtime;

import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MSequence;

/**
 * An installer: its product (configuration and payload name), its model and its top sequence.
 */
public class InstallerDefinition {

	private final String product;
	private final MInstallerInstance instance;
	private final MSequence sequence;
	/**
	 * Null until set, which means the product's configuration is used alone.
	 */
	private String configurationOverlay;

	public InstallerDefinition(String product, MInstallerInstance instance, MSequence sequence) {
		this.product = product;
		this.instance = instance;
		this.sequence = sequence;
	}

	/**
	 * Names installer/&lt;name&gt;.properties, whose values this installer takes over the product's.
	 */
	public InstallerDefinition setConfigurationOverlay(String name) {
		configurationOverlay = name;
		return this;
	}

	public String getConfigurationOverlay() {
		return configurationOverlay;
	}

	public String getProduct() {
		return product;
	}

	public MInstallerInstance getInstance() {
		return instance;
	}

	public MSequence getSequence() {
		return sequence;
	}
}
