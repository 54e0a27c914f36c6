/*
 * Declares the three text keys (title, subtitle and message) that InstallBundledDatabaseModule
 * passes to its progress page; each TextKey constant carries its lookup name in @KeyMeta.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InstallBundledDatabaseKeys extends ConsumedKeySet {
	@KeyMeta(name="install.bundled.database.title")
	public static TextKey TITLE = new TextKey();
	
	@KeyMeta(name="install.bundled.database.subtitle")
	public static TextKey SUBTITLE = new TextKey();
	
	@KeyMeta(name="install.bundled.database.message")
	public static TextKey MESSAGE = new TextKey();

}
