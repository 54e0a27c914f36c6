/*
 * Declares an image key and a text key for the install-success page, bound by KeyMeta to
 * install.success names, and keeps the two kinds of value apart by type.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Keys of the install-success page: the picture and the message below it. */
public interface InstallSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "install.success.image")
	public ImageKey IMAGE = new ImageKey();

	@KeyMeta(name = "install.success.message")
	public TextKey MESSAGE = new TextKey();
}
