package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/** A processor that configures server
 */
public class LoadServerConfiguration extends Processor {

	/**
	 * Returns null rather than SequenceResult.createNext(), unlike the CLI processors.
	 */
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		
		// this processor does nothing by itself and returns no result
		
		return null;
	}

}
