/*
 * Configuration keys for the schema upgrade: one SQL script per supported database type and the
 * error text shown on failure.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UpgradeSchemaKeys extends ConsumedKeySet {
  /**
   * The script keys are ImageKeys; UpgradeSchemaProcessor reads them from the configuration
   * context as NamedInputStreams.
   */
  @KeyMeta(
      name = "upgrade.schema.sql.script.mysql" )
  public ImageKey MYSQL_SCRIPT = new ImageKey(); 
  
  @KeyMeta(
      name = "upgrade.schema.sql.script.oracle" )
  public ImageKey ORACLE_SCRIPT = new ImageKey(); 
  
  @KeyMeta(
      name = "upgrade.schema.sql.script.postgres" )
  public ImageKey POSTGRES_SCRIPT = new ImageKey(); 
  
  @KeyMeta(
      name = "upgrade.schema.error.message" )
  public TextKey ERROR_MESSAGE = new TextKey(); 
  
}
