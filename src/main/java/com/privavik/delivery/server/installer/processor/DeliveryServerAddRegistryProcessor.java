/*
 * Records the chosen base directory in the DeliveryCenterRegistry under "delivery.center.server"
 * and always moves on to the next step.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer(IBaseDirectoryContext.class)
public class DeliveryServerAddRegistryProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// The base directory must already be in the context; this processor only reads it.
		DeliveryCenterRegistry.getInstance().setInstallationPath("delivery.center.server",
				getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory());
		// No failure branch exists here, so any exception goes to the fatal-error handling, where
		// describeError adds nothing.
		return SequenceResult.createNext();
	}

}
