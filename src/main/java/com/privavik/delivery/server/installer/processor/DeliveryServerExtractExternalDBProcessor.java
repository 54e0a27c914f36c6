/*
 * A step with no work of its own: it sets no error description and always advances the sequence.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DeliveryServerExtractExternalDBProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {		
		// Returns false without touching the context, since the run below can't fail.
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {			
		// Nothing is extracted here; the result only moves on to the next step.
		return SequenceResult.createNext();
	}

}
