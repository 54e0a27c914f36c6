/*
 * Declares the title, message and description keys of the uninstallation progress page, each bound
 * by KeyMeta to its name under uninstall.progress.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Texts of the uninstallation progress page. */
public interface UninstallProgressKeys extends ConsumedKeySet {

	@KeyMeta(name = "uninstall.progress.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "uninstall.progress.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "uninstall.progress.description")
	public TextKey DESCRIPTION = new TextKey();
}
