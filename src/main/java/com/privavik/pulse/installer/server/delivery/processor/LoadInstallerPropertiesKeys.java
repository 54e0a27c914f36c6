/*
 * Declares the configuration keys for loading installer properties through the command-line tool.
 * They cover the CLI timeout, the error message for a failed run, the properties file name, the
 * file's title and description, and the progress message.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadInstallerPropertiesKeys extends ConsumedKeySet
{
    /**
     * An integer key, read with intValue() by LoadInstallerPropertiesProcessor and passed straight
     * to executeCLI as its timeout.
     */
    @KeyMeta( name = "load.installer.properties.timeout" )
    IntegerKey TIMEOUT = new IntegerKey();
    
    @KeyMeta( name = "load.installer.properties.error.during.cli" )
    TextKey ERROR_DURING_CLI = new TextKey();
    
    @KeyMeta( name = "load.installer.properties.file.name" )
    TextKey FILE_NAME = new TextKey();
    
    @KeyMeta(name = "load.installer.properties.file.title")
    TextKey FILE_TITLE = new TextKey();
    
    @KeyMeta(name = "load.installer.properties.file.description")
    TextKey FILE_DESCRIPTION = new TextKey();
    
    @KeyMeta(name = "load.installer.properties.progress.message")
    TextKey PROGRESS_MESSAGE = new TextKey();
}
