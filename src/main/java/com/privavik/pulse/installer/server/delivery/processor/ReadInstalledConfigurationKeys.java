/*
 * Declares the two text keys for ReadInstalledConfigurationProcessor's error messages: one used
 * when no blueprint or profile is found, the other when the launcher ini file names no server
 * configuration file.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ReadInstalledConfigurationKeys extends ConsumedKeySet {
  @KeyMeta(name = "read.installed.configuration.profile.not.found.error.message")
  public TextKey NOT_FOUND_ERROR = new TextKey();
  
  @KeyMeta(name = "read.installed.configuration.profile.invalid.error.message")
  public TextKey INVALID_PLATFORM = new TextKey();
}
