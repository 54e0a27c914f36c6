/*
 * Installer step that keeps an undo checkpoint and shows the delivery server directory page, whose
 * validated choices become the base and data directories. run fetches the undo and checkpoint
 * contexts, then the GUI container. It hands the page to that container and returns whatever
 * result the container produces once the user leaves the page. The annotations list the
 * configuration keys, contexts and container the module reads, and the contexts it offers to later
 * steps.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;

@ConfigurationConsumer({ DirectorySelectionKeys.class, DeliverySelectDirectoriesKeys.class})
@ContextConsumer({ IBaseDirectoryContext.class, IConfigurationContext.class, IShellBrandingContext.class, IUndoInstallContext.class })
@ContainerConsumer(IGUIContainer.class)
@ContextProvider({ IDirectorySelectionUndoCheckpointContext.class, IDeliveryDataDirContext.class, IDeliveryInstallOptionsContext.class })
public class DeliveryServerSelectDirectoryModule extends Module {

    @Override
    public SequenceResult run(Module.RunDirection runDirection) {
        IUndoInstallContext undoContext =
            getContextProvider().getContext(IUndoInstallContext.class);
        IDirectorySelectionUndoCheckpointContext context =
            getContextProvider().getContext(IDirectorySelectionUndoCheckpointContext.class);
        // The checkpoint is taken only when none is stored, so running this step again, for
        // example after going back, keeps the first checkpoint rather than replacing it.
        if (context.getCheckpoint() == null) {
            context.setCheckpoint(undoContext.checkpoint());
        }
        
        IGUIContainer container = getContextProvider().getContainer(
            IGUIContainer.class);
        container.showPage(new DeliveryServerSelectDirectoryPage());
        
        // The sequence result, such as next or back, comes from the page's goForward or goBackward
        // through the container.
        return container.waitForModule();
    }

    
}
