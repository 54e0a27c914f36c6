/*
 * Runs the shared progress module for the configuration phase, with its text taken from
 * ConfigureProgressKeys.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer (IGUIContainer.class)
@ConfigurationConsumer (ConfigureProgressKeys.class)
@ModuleOn (required="fatal-error")
public class ConfigureProgressModule extends AbstractProgressModule {

    public ConfigureProgressModule() {
        // The base class takes title, description and message keys, in that order.
        super(ConfigureProgressKeys.TITLE, ConfigureProgressKeys.DESCRIPTION, ConfigureProgressKeys.MESSAGE);
    }

}
