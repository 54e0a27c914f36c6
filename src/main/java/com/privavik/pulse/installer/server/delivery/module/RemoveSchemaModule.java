/*
 * A progress step run in the GUI container whose title, subtitle and message come from
 * RemoveSchemaKeys; everything else it does is inherited from AbstractProgressModule.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(RemoveSchemaKeys.class)
public class RemoveSchemaModule extends AbstractProgressModule {

    /**
     * Protected, so only subclasses or classes in this package can construct the module directly.
     */
    protected RemoveSchemaModule() {
        super(RemoveSchemaKeys.TITLE, RemoveSchemaKeys.SUBTITLE,
                RemoveSchemaKeys.MESSAGE);
    }

}
