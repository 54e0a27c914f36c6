/*
 * Runs the user password step. It shows a SetupUserPasswordPage in the GUI container and blocks
 * until that page produces a result. When the result is NEXT, the common processors run in turn
 * and decide the final result. The annotations list the contexts, container and key set that the
 * module and its page read.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class,
        IPulseServerSettingsContext.class, IUnexpectedErrorContext.class })
@ContainerConsumer( { IGUIContainer.class } )
@ConfigurationConsumer( { SetupUserPasswordKeys.class } )
public class SetupUserPasswordModule extends Module
{
    // direction is not read, so the page is shown whichever way the sequence is moving. A null
    // result from waitForModule is returned unchanged and no processors run.
    public SequenceResult run( RunDirection direction )
    {
        IGUIContainer container = getContextProvider()
                .getContainer( IGUIContainer.class );
        container.showPage( new SetupUserPasswordPage() );
        SequenceResult result = container.waitForModule();

        // commit processors
        if ( result != null && SequenceResult.SequenceResultType.NEXT == result.getType() )
        {
            // The first result other than NEXT stops the loop and is returned; otherwise the last
            // processor's result is returned; with no processors the page's NEXT result is returned.
            for ( Processor p : (List<Processor>) (List) getCommonProcessors() )
            {
                // Each processor gets a new NullProgressMonitor, so it reports progress nowhere. A
                // null result does not stop the loop, so the next processor still runs.
                result = p.run( new NullProgressMonitor() );
                if ( result != null && SequenceResult.SequenceResultType.NEXT != result.getType() )
                    break;
            }
        }

        return result;
    }
}
