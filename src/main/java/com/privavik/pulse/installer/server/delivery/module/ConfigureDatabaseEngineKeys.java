/*
 * Declares the configuration keys the database engine choice page consumes. These are a title and
 * a message, plus an image, a title and notes for each of two options: an engine that is already
 * installed, and installing the bundled engine.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigureDatabaseEngineKeys extends ConsumedKeySet {
	@KeyMeta(name="conifugre.database.engine.title")
	TextKey TITLE = new TextKey();
	
	@KeyMeta(name="configure.database.engine.message")
	TextKey MESSAGE = new TextKey();
	
	@KeyMeta(name="configure.database.engine.already.installed.image")
	ImageKey INSTALLED_IMAGE = new ImageKey();
	
	@KeyMeta(name="configure.database.engine.already.installed.title")
	TextKey INSTALLED_TITLE = new TextKey();
	
	@KeyMeta(name="configure.database.engine.already.installed.notes")
	TextKey INSTALLED_NOTES = new TextKey();
	
	@KeyMeta(name="configure.database.engine.install.bundled.image")
	ImageKey BUNDLED_IMAGE = new ImageKey();
	
	@KeyMeta(name="configure.database.engine.install.bundled.title")
	TextKey BUNDLED_TITLE = new TextKey();
	
	@KeyMeta(name="configure.database.engine.install.bundled.notes")
	TextKey BUNDLED_NOTES = new TextKey();
}
