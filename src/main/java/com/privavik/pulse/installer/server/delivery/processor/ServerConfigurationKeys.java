/*
 * Single configuration key naming the configuration folder, which ServerConfigurationProcessor
 * resolves relative to the p2 install folder.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ServerConfigurationKeys extends ConsumedKeySet {
    @KeyMeta(name="server.configuration.folder.name")
    public TextKey CONFIGURATION_FOLDER_NAME = new TextKey();
}
