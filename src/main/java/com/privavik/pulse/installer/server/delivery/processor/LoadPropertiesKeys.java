/*
 * Declares the configuration keys LoadPropertiesProcessor reads: a CLI timeout and error message
 * shared by both files, then a name, title and description for each of the default and sample
 * properties files, and a progress message.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** List of keys consumed by LoadPropertiesProcessor
 */
public interface LoadPropertiesKeys extends ConsumedKeySet {
	
	// shared keys
	@KeyMeta(name="load.properties.timeout")
	public IntegerKey TIMEOUT = new IntegerKey();

	/**
	 * TIMEOUT becomes the executeCLI timeout, and this key is what getCLIErrorKey returns.
	 */
	@KeyMeta(name="load.properties.error.during.cli")
	public TextKey ERROR_DURING_CLI = new TextKey();

	// keys for the default configuration files
	@KeyMeta(name="load.default.properties.file.name")
	public TextKey DEFAULT_PROPERTIES_FILE_NAME = new TextKey();

	/**
	 * A title or description is picked when a file's bare name equals the value of the matching
	 * file-name key.
	 */
	@KeyMeta(name="load.default.properties.file.title")
	public TextKey DEFAULT_PROPERTIES_FILE_TITLE = new TextKey();

	@KeyMeta(name="load.default.properties.file.description")
	public TextKey DEFAULT_PROPERTIES_FILE_DESCRIPTION = new TextKey();
	
	// keys for the sample configuration files
	@KeyMeta(name="load.sample.properties.file.name")
	public TextKey SAMPLE_PROPERTIES_FILE_NAME = new TextKey();

	@KeyMeta(name="load.sample.properties.file.title")
	public TextKey SAMPLE_PROPERTIES_FILE_TITLE = new TextKey();

	@KeyMeta(name="load.sample.properties.file.description")
	public TextKey SAMPLE_PROPERTIES_FILE_DESCRIPTION = new TextKey();
	
	/**
	 * Returned by getDetailMessageKey.
	 */
	@KeyMeta(name="load.properties.progress.message")
	public TextKey PROGRESS_MESSAGE = new TextKey();
}
