/*
 * Declares the three localized text keys (title, subtitle and message) for the schema-removal
 * progress step, each looked up by the name in its KeyMeta annotation.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface RemoveSchemaKeys extends ConsumedKeySet {

    @KeyMeta(name = "remove.schema.title")
    final TextKey TITLE = new TextKey();

    @KeyMeta(name = "remove.schema.subtitle")
    final TextKey SUBTITLE = new TextKey();

    @KeyMeta(name = "remove.schema.message")
    final TextKey MESSAGE = new TextKey();

}
