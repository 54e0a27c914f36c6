/*
 * Declares one configuration key whose @KeyMeta name refers to the content root directory name of
 * the web server settings.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CommonWebServerSettingsKeys extends ConsumedKeySet
{

	@KeyMeta( name = "configure.web.server.settings.content.root.directory.name")
	TextKey CONTENT_ROOT_DIRECTORY_NAME = new TextKey();
	
}
