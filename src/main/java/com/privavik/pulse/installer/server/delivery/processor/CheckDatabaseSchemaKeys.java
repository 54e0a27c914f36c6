/*
 * Declares the keys for CheckDatabaseSchemaProcessor: the schema version this installer expects
 * and message texts for installed versions that cannot be used as they are.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckDatabaseSchemaKeys extends ConsumedKeySet {

    /**
     * The expected version. An installed schema above it is treated as newer, and one equal to it
     * as already installed.
     */
    @KeyMeta(name = "database.schema.version")
    IntegerKey VERSION = new IntegerKey();

    @KeyMeta(name = "check.database.schema.error.newer.version.installed")
    TextKey ERROR_NEWER_VERSION_INSTALLED = new TextKey();

    @KeyMeta(name = "check.database.schema.error.version.not.upgradeable")
    TextKey ERROR_NOT_UPGRADEABLE = new TextKey();
}
