/*
 * Declares the licence page's title, the message above the licence text and the label of its
 * acceptance checkbox, each bound by KeyMeta to a configuration name.
 */
package com.privavik.pulse.installer.module.ui.license;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Keys of the page that shows the applicable licences. */
public interface LicenseKeys extends ConsumedKeySet {

	@KeyMeta(name = "license.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "license.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "license.accept")
	public TextKey ACCEPT = new TextKey();
}
