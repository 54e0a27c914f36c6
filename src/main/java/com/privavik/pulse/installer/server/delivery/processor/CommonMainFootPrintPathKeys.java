/*
 * Declares the main directory name key; ConfigureServerConfProcessor joins its value to the
 * install folder to find the launcher INI file.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CommonMainFootPrintPathKeys
	extends
	ConsumedKeySet
{

	@KeyMeta( name = "common.footprint.main.directory.name" )
	TextKey MAIN_DIRECTORY_NAME = new TextKey();
	
}
