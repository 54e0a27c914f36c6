/*
 * Installer step that records an undo checkpoint for the directory selection the first time it
 * runs, then shows the Pulse server configuration page and blocks until the user leaves it. The
 * class annotations declare which configuration key sets, contexts and container it reads, and
 * which contexts it supplies, including the checkpoint and server-settings contexts that the page
 * fills in. The result returned by the GUI container decides where the sequence goes next.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.ILocalHostnameContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

@ConfigurationConsumer({ DirectorySelectionKeys.class,
		ConfigurePulseServerKeys.class,
		CommonServerVerificationKeys.class })
@ContextConsumer( { 
	IBaseDirectoryContext.class, IConfigurationContext.class,
		IShellBrandingContext.class, IUndoInstallContext.class, 
		IUnexpectedErrorContext.class, IDeliveryInstallOptionsContext.class } )
@ContextOptionalConsumer(ILocalHostnameContext.class)
@ContainerConsumer(IGUIContainer.class)
@ContextProvider( 
		{ IDirectorySelectionUndoCheckpointContext.class, IPulseServerSettingsContext.class } )
public class ConfigurePulseServerModule extends Module {
	@Override
	public SequenceResult run(RunDirection direction) {
		
    	IUndoInstallContext undo = getContextProvider().getContext(IUndoInstallContext.class);
    	IDirectorySelectionUndoCheckpointContext undoCheckPoint =
    		getContextProvider().getContext(IDirectorySelectionUndoCheckpointContext.class);
    	// The checkpoint is taken only when none is stored, so running this step again, for
    	// example after going back, keeps the earlier checkpoint instead of replacing it.
    	if (undoCheckPoint.getCheckpoint() == null)
    		undoCheckPoint.setCheckpoint(undo.checkpoint());
		
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(getConfigurationPage());
		return container.waitForModule();
	}
	
	// Public and overridable; this version always builds a page with the update-site optimization
	// checkbox enabled.
	public ConfigurePulseServerPage getConfigurationPage() {
		return new ConfigurePulseServerPage(true);
	}

}
