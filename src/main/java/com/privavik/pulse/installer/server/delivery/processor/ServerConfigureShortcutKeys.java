/*
 * Configuration key for the executable name that ServerConfigureShortcutProcessor appends to the
 * main directory to form the profile's alternate executable.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ServerConfigureShortcutKeys extends ConsumedKeySet {

    @KeyMeta(name="pulse.server.configure.shortcut.executable.name")
    TextKey EXECUTABLE_NAME = new TextKey();
}
