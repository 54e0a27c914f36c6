/*
 * Declares the configuration keys for the overwrite-database-schema page: its title and message,
 * plus an image, text and notes for each of its two options, overwrite and keep. Each constant is
 * bound to a property name through KeyMeta. The page reads the text keys from
 * IConfigurationContext and the image keys from IImagesContext.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OverwriteDatabaseSchemaKeys extends ConsumedKeySet {
    
    @KeyMeta(name = "overwrite.database.schema.title")
    TextKey TITLE = new TextKey();
    
    @KeyMeta(name = "overwrite.database.schema.message")
    TextKey MESSAGE = new TextKey();
    
    @KeyMeta(name = "overwrite.database.option.overwrite.database.image")
    ImageKey OPTION_OVERWRITE_IMAGE = new ImageKey();

    @KeyMeta(name = "overwrite.database.option.overwrite.database.text")
    TextKey OPTION_OVERWRITE_TEXT = new TextKey();

    @KeyMeta(name = "overwrite.database.option.overwrite.database.notes")
    TextKey OPTION_OVERWRITE_NOTES = new TextKey();

    @KeyMeta(name = "overwrite.database.option.keep.database.image")
    ImageKey OPTION_KEEP_IMAGE = new ImageKey();

    @KeyMeta(name = "overwrite.database.option.keep.database.text")
    TextKey OPTION_KEEP_TEXT = new TextKey();

    @KeyMeta(name = "overwrite.database.option.keep.database.notes")
    TextKey OPTION_KEEP_NOTES = new TextKey();
    
}
