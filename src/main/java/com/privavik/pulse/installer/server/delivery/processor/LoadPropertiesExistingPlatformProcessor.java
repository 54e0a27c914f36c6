/*
 * Runs the same properties import against getServerDefinitionFile instead of the initial
 * definition.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import java.io.File;

public class LoadPropertiesExistingPlatformProcessor extends LoadPropertiesProcessor {

	@Override
	protected File getDefinitionFile() {
		return getServerDefinitionFile();
	}

}
