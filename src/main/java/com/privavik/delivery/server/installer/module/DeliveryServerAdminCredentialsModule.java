/*
 * Runs the admin credentials step of the installer. It shows the credentials page in the GUI
 * container and blocks until the user leaves it. If the user pressed Next, it then runs the
 * module's common processors in order. The class annotations declare the contexts, container and
 * key sets the module reads. They also declare that it provides the server settings context the
 * page fills in.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class, IUnexpectedErrorContext.class })
@ContextProvider({ IPulseServerSettingsContext.class })
@ContainerConsumer({ IGUIContainer.class })
@ConfigurationConsumer({ SetupUserPasswordKeys.class, DeliveryServerAdminCredentialsKeys.class })
public class DeliveryServerAdminCredentialsModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer gui = getContextProvider().getContainer(IGUIContainer.class);
		gui.showPage(new DeliveryServerAdminCredentialsPage());
		SequenceResult res = gui.waitForModule();
		// Processors run only on a Next result; Back, cancel or a null result are returned
		// unchanged without running them.
		if (res != null && SequenceResult.SequenceResultType.NEXT == res.getType()) {
			List<?> processors = getCommonProcessors();
			// Each processor's result replaces res, so the module returns the result of the last
			// processor; with no processors the page's Next result is returned.
			for (Object processor : processors) {
				res = ((Processor) processor).run(new NullProgressMonitor());
			}
		}
		return res;
	}
}
