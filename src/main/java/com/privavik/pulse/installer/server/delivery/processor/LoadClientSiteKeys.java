/*
 * Declares the configuration keys for the client site archive: its file name, and the title and
 * description shown for it.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadClientSiteKeys extends ConsumedKeySet {
    /**
     * getSiteFileNameKey returns this key to the update-site base class.
     */
    @KeyMeta(name = "load.client.sites.tgz.name")
    public TextKey TGZ_NAME = new TextKey();

    @KeyMeta(name = "load.client.sites.file.title")
    public TextKey FILE_TITLE = new TextKey();

    @KeyMeta(name = "load.client.sites.file.description")
    public TextKey FILE_DESCRIPTION = new TextKey();
}
