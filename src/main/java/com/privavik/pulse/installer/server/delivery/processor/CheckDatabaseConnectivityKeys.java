/*
 * Declares the two text keys whose configured messages CheckDatabaseConnectivityProcessor places
 * into the exceptions it throws.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * An interface with configuration keys for {@link CheckDatabaseConnectivityProcessor}
 *
 */
public interface CheckDatabaseConnectivityKeys extends ConsumedKeySet {

    /**
     * Used when the driver, URL, user name or password setting is null.
     */
    @KeyMeta(name = "check.database.connectivity.invalid.settings.error.message")
    TextKey INVALID_SETTINGS = new TextKey();

    /**
     * Becomes the message of a DatabaseConnectionException, while the driver's own text travels in
     * it as the raw error.
     */
    @KeyMeta(name = "check.database.connectivity.database.connection.error.message")
    TextKey DATABASE_CONNECTION_ERROR = new TextKey();

}
