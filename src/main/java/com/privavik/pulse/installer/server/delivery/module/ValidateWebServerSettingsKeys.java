/*
 * Holds the title, subtitle and message keys for the progress page shown while web server settings
 * are validated. KeyMeta supplies each constant's resource name.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ValidateWebServerSettingsKeys extends ConsumedKeySet {
	@KeyMeta(name = "validate.web.server.settings.progress.title")
	static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "validate.web.server.settings.progress.subtitle")
	static final TextKey SUBTITLE = new TextKey();
	
	@KeyMeta(name = "validate.web.server.settings.progress.message")
	static final TextKey MESSAGE = new TextKey();	
}
