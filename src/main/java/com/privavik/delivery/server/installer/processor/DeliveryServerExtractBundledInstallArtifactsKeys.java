/*
 * Declares the message key for the text shown when one entry of a bundled artifact can't be
 * extracted; both extract processors read it.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryServerExtractBundledInstallArtifactsKeys extends ConsumedKeySet{
	
	/**
	 * Used as a MessageFormat pattern with the file as {0} and the entry name as {1}.
	 */
	@KeyMeta(name = "delivery.server.extract.bundled.install.error.extract.entry")
	TextKey ERROR_EXTRACT_ENTRY = new TextKey();
}
