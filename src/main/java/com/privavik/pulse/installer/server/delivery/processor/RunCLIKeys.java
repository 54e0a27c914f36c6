/*
 * Configuration keys that locate the command-line tool: the folder name under the install folder
 * and the executable name. RunCLIProcessor.getCLIExecutable reads both.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface RunCLIKeys extends ConsumedKeySet {
    
    @KeyMeta ( name="run.cli.folder.name" )
    TextKey CLI_FOLDER_NAME = new TextKey();
    
    @KeyMeta ( name="run.cli.exectuable.name" )
    TextKey CLI_EXECUTABLE_NAME = new TextKey();
}
