/*
 * Installer step that shows the web server settings page and blocks until the user leaves it,
 * returning the GUI container's result to the sequence. The annotations declare the contexts,
 * container and key sets it uses, including the Pulse server settings context it consumes. They
 * also declare that it provides the web server settings context.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;

@ContextProvider(IWebServerSettingsContext.class)
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, IPulseServerSettingsContext.class,
		IUnexpectedErrorContext.class})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ConfigureWebServerSettingsKeys.class,
		CommonServerVerificationKeys.class })
public class ConfigureWebServerSettingsModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		// A fresh page is created on every run, whichever direction the step is entered from.
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new ConfigureWebServerSettingsPage());
		return container.waitForModule();
		
	}

}
