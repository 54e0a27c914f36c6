/*
 * Keys for the examples step: an optional plugin file name list, which may be absent because
 * required is false, and a message text for an invalid profile.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ServerExamplesExtensionsKeys extends ConsumedKeySet {

    @KeyMeta(required=false, name="server.examples.extensions.plugin.file.names")
    public TextKey EXAMPLES_TO_ADD = new TextKey();
    
    @KeyMeta(name="server.examples.extensions.invalid.profile")
    public TextKey INVALID_PROFILE = new TextKey();
}
