/*
 * Declares the four text keys behind LoadManagerSiteProcessor: site file name, parent directory,
 * title and description, each found in configuration by its KeyMeta name.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** List of keys consumed by LoadManagerSiteProcessor
 */
public interface LoadManagerSiteKeys extends ConsumedKeySet {
	@KeyMeta(name="load.manager.site.file.name")
	public TextKey FILE_NAME = new TextKey();
	
	/**
	 * The zipped site processor prefixes every extracted entry path with this value.
	 */
	@KeyMeta(name="load.manager.site.directory.name")
	public TextKey DIRECTORY_NAME = new TextKey();
	
	@KeyMeta(name="load.manager.site.file.title")
	public TextKey FILE_TITLE = new TextKey();

	@KeyMeta(name="load.manager.site.file.description")
	public TextKey FILE_DESCRIPTION = new TextKey();

}
