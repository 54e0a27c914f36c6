/*
 * Declares the timeout, CLI error message, file name, title, description and progress message keys
 * that LoadRealmsProcessor reads from IConfigurationContext; a single name key serves because that
 * processor handles one realms file.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** List of keys consumed by LoadRealmsProcessor
 */
public interface LoadRealmsKeys extends ConsumedKeySet {

	/**
	 * Passed to executeCLI as the timeout for the realm import.
	 */
	@KeyMeta(name="load.realms.timeout")
	public IntegerKey TIMEOUT = new IntegerKey();

	@KeyMeta(name="load.realms.error.during.cli")
	public TextKey ERROR_DURING_CLI = new TextKey();

	@KeyMeta(name="load.realms.file.name")
	public TextKey FILE_NAME = new TextKey();

	@KeyMeta(name="load.realms.file.title")
	public TextKey FILE_TITLE = new TextKey();

	@KeyMeta(name="load.realms.file.description")
	public TextKey FILE_DESCRIPTION = new TextKey();

	@KeyMeta(name="load.realms.progress.message")
	public TextKey PROGRESS_MESSAGE = new TextKey();

}
