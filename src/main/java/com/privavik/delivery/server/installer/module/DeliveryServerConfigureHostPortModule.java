/*
 * Runs the installer step where the user sets the server host and port. It shows a new host/port
 * page in the GUI container and returns whatever result the container reports when the page
 * finishes. This module does no work of its own after the page closes. The class annotations
 * declare that it provides the server branding, server settings and local hostname contexts. They
 * also declare that it reads the configuration, branding, undo, error and install-options contexts
 * and the listed key sets.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.ILocalHostnameContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IServerBrandingContext;
import com.privavik.pulse.installer.server.delivery.module.CommonServerVerificationKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigurePulseServerKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckPulseServerConfigurationKeys;

@ContextProvider({ IServerBrandingContext.class, IPulseServerSettingsContext.class, ILocalHostnameContext.class })
@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class, IUndoInstallContext.class, IUnexpectedErrorContext.class, IDeliveryInstallOptionsContext.class })
@ContainerConsumer({ IGUIContainer.class })
@ConfigurationConsumer({ ConfigurePulseServerKeys.class, CommonServerVerificationKeys.class, CheckPulseServerConfigurationKeys.class })
public class DeliveryServerConfigureHostPortModule extends Module {

	// The run direction is ignored; the page is shown the same way whether the user arrived going
	// forward or back.
	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		
		container.showPage(new DeliveryServerConfigureHostPortPage());
		// The container's result, such as Next or Back, is passed straight back to the installer
		// sequence.
		return container.waitForModule();
	}

}
