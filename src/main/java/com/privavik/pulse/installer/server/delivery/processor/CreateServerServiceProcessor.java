/*
 * A processor whose run step returns null instead of a SequenceResult, and whose describeError
 * returns false, so it sets no error description.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class CreateServerServiceProcessor extends ProcessorWithFatalErrorHandling
{

	@Override
	protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
	{	
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
	{
		return null;
	}

}
