/*
 * Declares the configuration keys for the example RCP site: the site file's name, its parent
 * directory, and the title and description shown for that file.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadExampleRCPKeys extends ConsumedKeySet
{

    @KeyMeta( name = "load.examplercp.site.file.name" )
    TextKey FILE_NAME = new TextKey();

    @KeyMeta( name = "load.examplercp.site.directory.name" )
    TextKey DIRECTORY_NAME = new TextKey();

    @KeyMeta( name = "load.examplercp.site.file.title" )
    TextKey FILE_NAME_TITLE = new TextKey();

    @KeyMeta( name = "load.examplercp.site.file.description" )
    TextKey FILE_DESCRIPTION = new TextKey();

}
