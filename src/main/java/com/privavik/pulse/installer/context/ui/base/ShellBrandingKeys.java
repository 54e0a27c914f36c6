/*
 * Declares the window branding keys, each a key object annotated with its configuration name and
 * marked as not required, so the window must cope without any of them.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Keys of the installer window: its title, icon and the background behind the pages. */
public interface ShellBrandingKeys extends ConsumedKeySet {

	@KeyMeta(name = "shell.title", required = false)
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "shell.icon", required = false)
	public ImageKey ICON = new ImageKey();

	/**
	 * ShellBrandingContextImpl reads this key as the background image.
	 */
	@KeyMeta(name = "shell.background", required = false)
	public ImageKey BACKGROUND = new ImageKey();
}
