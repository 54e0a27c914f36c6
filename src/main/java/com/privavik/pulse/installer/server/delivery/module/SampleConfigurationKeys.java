/*
 * Declares two localized text keys, a title and a message, for a sample-configuration step, each
 * resolved through the name in its KeyMeta annotation.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SampleConfigurationKeys extends ConsumedKeySet {

	@KeyMeta(name = "sample.configuration.title")
	final TextKey TITLE = new TextKey();

	@KeyMeta(name = "sample.configuration.message")
	final TextKey MESSAGE = new TextKey();

}
