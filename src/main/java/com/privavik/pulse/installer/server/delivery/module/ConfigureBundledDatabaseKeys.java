/*
 * Declares the text keys the bundled-database password page consumes: its title, description,
 * password and confirm labels, and the error text shown when a password check fails.
 * ConfigureBundledDatabasePage returns these from its hook methods.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigureBundledDatabaseKeys extends ConsumedKeySet {
	
	@KeyMeta(name="configure.bundled.database.title")
	TextKey TITLE = new TextKey();
	
	@KeyMeta(name="configure.bundled.database.message")
	TextKey MESSAGE = new TextKey();
	
	@KeyMeta(name="configure.bundled.database.password.label")
	TextKey PASSWORD_LABEL = new TextKey();
	
	@KeyMeta(name="configure.bundled.database.confirm.password.label")
	TextKey CONFIRM_LABEL = new TextKey();
	
	@KeyMeta(name="configure.bundled.database.password.error.message")
	TextKey ERROR_MESSAGE = new TextKey();
}
