/*
 * Runs the overwrite-database-schema step: run shows a new OverwriteDatabaseSchemaPage and returns
 * the container's waitForModule result unchanged, whichever the direction. The Branches annotation
 * declares CancelBranch as a required branch. That inner class, identified as "cancel", ties the
 * branch to this module's scoped context provider.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;

@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ShellCloseKeys.class, ChoicePageKeys.class, GenericErrorKeys.class, OverwriteDatabaseSchemaKeys.class})
@Branches(required=OverwriteDatabaseSchemaModule.CancelBranch.class)
public class OverwriteDatabaseSchemaModule extends Module {

    @Override
    public SequenceResult run(final RunDirection direction) {
        IGUIContainer guiContainer = getContextProvider().getContainer(IGUIContainer.class);
        guiContainer.showPage(new OverwriteDatabaseSchemaPage());
        return guiContainer.waitForModule();
    }

    /*
     * Branches
     */
    @BranchID("cancel")
    public final class CancelBranch implements IBranch {

        /**
         * Delegates to the enclosing module instance, so the branch sees the same scoped contexts
         * as the module. As a non-static inner class, it can only exist through a module instance.
         */
        public IScopedContextProvider getContextProvider() {
            return OverwriteDatabaseSchemaModule.this.getContextProvider();
        }

    }
    
}
