/*
 * Declares the six text keys that MessageModule's subclasses show, a title and a message for each
 * of the up-to-date, not-installed and uninstalled states. As interface fields they are constants,
 * each a distinct TextKey tied to its text by the name in @KeyMeta.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Texts that end a Delivery Server installer without work or after an uninstallation. */
public interface ServerStateKeys extends ConsumedKeySet {

	@KeyMeta(name = "delivery.server.up.to.date.title")
	public TextKey UP_TO_DATE_TITLE = new TextKey();

	@KeyMeta(name = "delivery.server.up.to.date.message")
	public TextKey UP_TO_DATE = new TextKey();

	@KeyMeta(name = "delivery.server.not.installed.title")
	public TextKey NOT_INSTALLED_TITLE = new TextKey();

	@KeyMeta(name = "delivery.server.not.installed.message")
	public TextKey NOT_INSTALLED = new TextKey();

	@KeyMeta(name = "delivery.server.uninstalled.title")
	public TextKey UNINSTALLED_TITLE = new TextKey();

	@KeyMeta(name = "delivery.server.uninstalled.message")
	public TextKey UNINSTALLED = new TextKey();
}
