package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/** Prepares distributables
 */
public class PrepareDistributablesProcessor extends Processor {

	/**
	 * Returns null rather than a SequenceResult; nothing is done here.
	 */
	@Override
	public SequenceResult run(IProgressMonitor monitor) {

		// this processor does nothing by itself and returns no result
		return null;
	}

}
