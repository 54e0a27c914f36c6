/*
 * Declares the title, description and message keys for the configuration progress step.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigureProgressKeys extends ConsumedKeySet {

    /**
     * ConfigureProgressModule passes these three keys to its base class in this order.
     */
    @KeyMeta(name = "configure.progress.title")
    public static final TextKey TITLE = new TextKey();

    @KeyMeta(name = "configure.progress.description")
    public static final TextKey DESCRIPTION = new TextKey();

    @KeyMeta(name = "configure.progress.message")
    public static final TextKey MESSAGE = new TextKey();

}
