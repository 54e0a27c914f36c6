/*
 * Shows the install-mode choice page, passing this module to it, and then returns whatever the GUI
 * container's waitForModule call yields as this module's step result.
 */
package com.privavik.pulse.installer.server.delivery.privatelabel.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.module.ui.choice.InstallModeKeys;
import com.privavik.pulse.installer.module.ui.choice.InstallModePage;

@ModuleOn(optional = { "option1", "option2", "option3", "option4", "option5", "option6" }) 
@ConfigurationConsumer({ InstallModeKeys.class, ChoicePageKeys.class }) 
@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class, IImagesContext.class,
	IInstallerInstanceContext.class, IUndoInstallContext.class })
@ContainerConsumer(IGUIContainer.class)
public class InstallOptionsModule extends Module {
	
	public InstallOptionsModule() {
		super();
	}

	// The direction argument is ignored, so entering this module forwards or backwards shows the
	// same page.
	@Override
	public SequenceResult run(RunDirection direction) {
		// The lookup relies on IGUIContainer being listed in @ContainerConsumer.
		IGUIContainer ui = getContextProvider().getContainer(IGUIContainer.class);
		// The page must be shown before the wait starts, and the result of the wait is passed on
		// unchanged rather than being inspected here.
		ui.showPage(new InstallModePage(this));
		return ui.waitForModule();
	}	
}
