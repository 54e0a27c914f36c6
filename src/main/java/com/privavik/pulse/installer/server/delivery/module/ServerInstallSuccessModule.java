/*
 * Shows the install-success page in the GUI container and waits for it to finish. If the wait
 * yields no result or a NEXT result, and the page asks for the quick start, it runs each common
 * processor in turn. Each runs with a NullProgressMonitor, so progress is reported nowhere. The
 * page's result is returned unchanged whatever the processors do.
 */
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
import com.privavik.pulse.installer.module.ui.result.InstallSuccessKeys;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
        IShellBrandingContext.class })
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ServerInstallSuccessKeys.class,
        InstallSuccessKeys.class })
public class ServerInstallSuccessModule extends Module {
	/**
	 * @see com.privavik.pulse.installer.module.Module#run
	 */
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = this.getContextProvider().getContainer(
				IGUIContainer.class);
		ServerInstallSuccessPage page = new ServerInstallSuccessPage();
		container.showPage(page);

		SequenceResult result = container.waitForModule();
		if (result == null
				|| result.getType() == SequenceResult.SequenceResultType.NEXT) {
			if ( page.shouldDisplayQuickStart() ) {
				// Casting through the raw List lets the processors be iterated as Processor
				// elements whatever the declared list type is; a non-Processor element throws
				// ClassCastException inside the loop.
				for (Processor processor : (List<Processor>) (List) getCommonProcessors()) {
					processor.run(new NullProgressMonitor());
				}
			}
		}
		return result;
	}

}
