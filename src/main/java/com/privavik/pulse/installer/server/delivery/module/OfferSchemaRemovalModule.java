/*
 * Runs the schema-removal offer step: run shows a new OfferSchemaRemovalPage in the GUI container
 * and returns whatever SequenceResult the container's waitForModule yields, whichever the
 * direction. The annotations list the contexts, container and key sets it relies on, and ModuleOn
 * names the same "remove" value that the page passes to createJumpResult.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.server.delivery.context.IServerBrandingContext;

@ContextProvider(IServerBrandingContext.class)
@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({OfferSchemaRemovalKeys.class, ChoicePageKeys.class})
@ModuleOn(required="remove")
public class OfferSchemaRemovalModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		// A fresh page is built on every run, so no widget state carries over between visits; an
		// earlier choice comes back only through ISchemaRemovalContext.
		IGUIContainer guiContainer = getContextProvider().getContainer(IGUIContainer.class);
		guiContainer.showPage(new OfferSchemaRemovalPage());
		return guiContainer.waitForModule();
	}
	
}
