/*
 * Shows the database engine choice page in the GUI container and waits for it to finish, returning
 * that page's sequence result whatever the run direction. The annotations declare the
 * configuration, image and branding contexts it reads and the engine option context it provides.
 * They also name the engine and choice-page key sets it consumes, and two required identifiers for
 * the module framework, install-bundled-database and install-existing-database.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;

@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ContextProvider(IDatabaseEngineOptionContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ConfigureDatabaseEngineKeys.class, ChoicePageKeys.class})
@ModuleOn(required = { "install-bundled-database", "install-existing-database" })
public class ConfigureDatabaseEngineModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		// A new page is built on each run, so no state carries over from an earlier visit except
		// what the contexts hold.
		container.showPage(new ConfigureDatabaseEnginePage());
		return container.waitForModule();
	}

}
