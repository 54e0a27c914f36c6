/*
 * Runs the install-mode step in the GUI container by showing a fresh ServerChooseInstallModePage.
 * It then blocks until the page ends the step and hands the page's result back to the sequence
 * unchanged. Its annotations list the configuration, branding, undo and error contexts as
 * consumed. They list the install-options, engine-option and connection-settings contexts as
 * provided. The page reads those provided contexts to preselect its controls and writes them when
 * the user moves forward.
 */
package com.privavik.pulse.installer.server.delivery.module;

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
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;

/**
 * Controls the installation as service or as enduser.
 */
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class,
        IUndoInstallContext.class, IUnexpectedErrorContext.class })
@ContextProvider({ IDeliveryInstallOptionsContext.class,
        IDatabaseEngineOptionContext.class,
        IDatabaseConnectionSettingsContext.class })
@ConfigurationConsumer({ ServerChooseInstallModeKey.class,
        ConfigureDatabaseSettingsKeys.class })
public class ServerChooseInstallModeModule extends Module {

    /**
     * @see com.privavik.pulse.installer.module.Module#run
     */
    @Override
    public SequenceResult run(RunDirection direction) {
        IGUIContainer container = getContextProvider().getContainer(
                IGUIContainer.class);
        // A new page is built on every run, including a backward one, so its controls are always
        // re-initialised from the contexts rather than kept from an earlier visit.
        container.showPage(new ServerChooseInstallModePage());
        return container.waitForModule();
    }
}
