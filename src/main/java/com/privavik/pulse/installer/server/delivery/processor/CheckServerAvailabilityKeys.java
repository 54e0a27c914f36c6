/*
 * Declares the configuration keys for the server availability check's error texts: one for a
 * failed connection and one for an invalid root path.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckServerAvailabilityKeys extends ConsumedKeySet {

	@KeyMeta(name = "check.server.availability.connection.error.message")
	TextKey ERROR_MESSAGE = new TextKey();
	
	@KeyMeta(name = "check.server.availability.invalid.root.path.message")
	TextKey INVALID_ROOT_PATH = new TextKey();
}
