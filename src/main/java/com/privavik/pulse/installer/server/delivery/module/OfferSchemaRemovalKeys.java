/*
 * Declares the configuration keys read by the schema-removal offer page: its title, its message,
 * and the image, text and notes of its single option, each bound to a property name through
 * KeyMeta.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OfferSchemaRemovalKeys extends ConsumedKeySet {
	
	@KeyMeta(name = "offer.schema.removal.title")
	TextKey TITLE = new TextKey();
	
	@KeyMeta(name = "offer.schema.removal.message")
	TextKey MESSAGE = new TextKey();
	
	/**
	 * The image for the option, which the page requests at 48 by 48.
	 */
	@KeyMeta(name = "offer.schema.removal.select.image")
	ImageKey IMAGE = new ImageKey();
	
	@KeyMeta(name = "offer.schema.removal.text")
	TextKey TEXT = new TextKey();
	
	@KeyMeta(name = "offer.schema.removal.notes")
	TextKey NOTES = new TextKey();

}
