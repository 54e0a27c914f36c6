/*
 * Declares the one configuration text key the existing-server check consumes, the message shown
 * when the server's control file cannot be used.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryCheckExistingServerKeys extends ConsumedKeySet {

	@KeyMeta(name = "delivery.check.existing.server.error.invalid.control.file")
	public final TextKey ERROR_INVALID_CONTROL_FILE = new TextKey();
}
