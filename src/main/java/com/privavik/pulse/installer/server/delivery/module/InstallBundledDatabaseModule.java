/*
 * Shows a progress page while the bundled database is installed. The class adds no behavior of its
 * own: its constructor passes the title, subtitle and message keys from
 * InstallBundledDatabaseKeys, in that order, to AbstractProgressModule.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

/**
 * A progress module shown while the bundled database is installed.
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(InstallBundledDatabaseKeys.class)
@ModuleOn(required="fatal-error")
public class InstallBundledDatabaseModule extends AbstractProgressModule {

	public InstallBundledDatabaseModule() {
		super(InstallBundledDatabaseKeys.TITLE,
				InstallBundledDatabaseKeys.SUBTITLE,
				InstallBundledDatabaseKeys.MESSAGE);
	}
}
