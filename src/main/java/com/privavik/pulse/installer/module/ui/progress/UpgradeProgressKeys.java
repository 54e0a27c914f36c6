/*
 * Declares the title, message and description keys of the upgrade progress page, each bound by
 * KeyMeta to its name under upgrade.progress.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Texts of the upgrade progress page. */
public interface UpgradeProgressKeys extends ConsumedKeySet {

	@KeyMeta(name = "upgrade.progress.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "upgrade.progress.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "upgrade.progress.description")
	public TextKey DESCRIPTION = new TextKey();
}
