/*
 * Declares the text keys read by the unattended settings check for its error messages, each linked
 * to its text entry by the name in @KeyMeta.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Extends ConsumedKeySet, so the keys can be named in a processor's configuration consumer list.
 */
public interface DeliveryServerUnattendedCheckSettingsKeys extends ConsumedKeySet {
	@KeyMeta( name = "delivery.server.unattended.check.settings.error.invalid.settings" )
	public static final TextKey ERROR_INVALID_SETTINGS = new TextKey( );

	@KeyMeta( name = "delivery.server.unattended.check.settings.error.must.run.as.root" )
	public static final TextKey ERROR_MUST_RUN_AS_ROOT = new TextKey( );

	@KeyMeta( name = "delivery.server.unattended.check.settings.error.description" )
	public static final TextKey ERROR_DESCRIPTION = new TextKey( );
}
