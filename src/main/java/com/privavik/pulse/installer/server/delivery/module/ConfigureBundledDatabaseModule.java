/*
 * Shows the bundled-database password page in the GUI container and blocks until that page
 * finishes, returning its sequence result. The annotations declare what the module reads: the
 * configuration, images and shell branding contexts, and the bundled-database keys. They also
 * declare that it provides the database connection settings context, which the page fills when
 * going forward.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;

@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ContextProvider(IDatabaseConnectionSettingsContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ConfigureBundledDatabaseKeys.class })
public class ConfigureBundledDatabaseModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		// The direction is ignored, and a fresh page is built on every run; it refills its fields
		// from the stored settings.
		container.showPage(new ConfigureBundledDatabasePage());
		return container.waitForModule();
	}
	

}
