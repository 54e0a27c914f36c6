/*
 * Consumed key set declaring a single text key, stored under
 * install.bundled.database.error.message, for an error message about installing the bundled
 * database.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InstallBundledDatabaseKeys extends ConsumedKeySet {
  @KeyMeta(name = "install.bundled.database.error.message")
  public static final TextKey ERROR_MESSAGE = new TextKey();
}
