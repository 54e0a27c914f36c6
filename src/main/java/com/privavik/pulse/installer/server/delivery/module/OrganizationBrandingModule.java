/*
 * Runs the organization branding step: run shows a new OrganizationBrandingPage in the GUI
 * container and returns the result of waitForModule, whichever the direction. The annotations list
 * the contexts, container and keys it relies on, and declare IServerBrandingContext as provided,
 * which is where the page stores the entered names.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IServerBrandingContext;

@ContextProvider(IServerBrandingContext.class)
@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(OrganizationBrandingKeys.class)
public class OrganizationBrandingModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer guiContainer = getContextProvider().getContainer(IGUIContainer.class);
		guiContainer.showPage(new OrganizationBrandingPage());
		return guiContainer.waitForModule();
	}
	
}
