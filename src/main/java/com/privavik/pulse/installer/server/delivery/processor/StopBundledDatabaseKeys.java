/*
 * Single configuration key for the message text used when stopping the bundled database fails.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface StopBundledDatabaseKeys extends ConsumedKeySet {

	@KeyMeta(name="stop.bundled.database.error.message")
	TextKey ERROR_MESSAGE = new TextKey();
}
