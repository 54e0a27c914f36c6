package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * A sequential module that introduces the sample configuration.
 */
@ContextConsumer( {IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class} )
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(SampleConfigurationKeys.class)
public class IntroduceSampleConfigurationModule extends Module {

	/**
	 * Shows the sample configuration introduction page in the GUI container
	 * and waits for the user to leave it.
	 */
	public SequenceResult run(RunDirection direction) {
		// The direction is ignored, so the page is shown the same way whether the sequence runs
		// forward or backward.
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// Each run shows a new page instance. The result is whatever the container reports once
		// the page is left.
		container.showPage(new IntroduceServerSampleConfigurationPage());
		return container.waitForModule();
	}
}
