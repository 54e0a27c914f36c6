/*
 * Declares the title, message and description keys of the installation progress page, each bound
 * by KeyMeta to its name under install.progress.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Texts of the installation progress page. */
public interface InstallProgressKeys extends ConsumedKeySet {

	@KeyMeta(name = "install.progress.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "install.progress.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "install.progress.description")
	public TextKey DESCRIPTION = new TextKey();
}
