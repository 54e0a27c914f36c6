/*
 * Keys for the title, subtitle and message of the progress page shown while the Pulse server
 * configuration is validated. Each is bound to its resource name by KeyMeta.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ValidatePulseServerConfigurationKeys extends ConsumedKeySet {
	@KeyMeta(name = "validate.pulse.server.configuration.progress.title")
	static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "validate.pulse.server.configuration.progress.subtitle")
	static final TextKey SUBTITLE = new TextKey();
	
	@KeyMeta(name = "validate.pulse.server.configuration.progress.message")
	static final TextKey MESSAGE = new TextKey();	
}
