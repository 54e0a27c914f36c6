/*
 * Declares one configuration key, named delivery.server.license, whose text the bundled-license
 * processor reads as its license text.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryServerLoadBundledLicenseKeys extends ConsumedKeySet {
	@KeyMeta(name="delivery.server.license")
	public final TextKey LICENSE = new TextKey();
}
