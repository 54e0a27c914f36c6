/*
 * Declares the two keys read by the fatal-error page, its title and its message, each bound by
 * KeyMeta to its name under generic.error.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys of the page shown after a fatal error. The message is a MessageFormat pattern whose {0} is
 * the recorded error description.
 */
public interface GenericErrorKeys extends ConsumedKeySet {

	@KeyMeta(name = "generic.error.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "generic.error.message")
	public TextKey MESSAGE = new TextKey();
}
