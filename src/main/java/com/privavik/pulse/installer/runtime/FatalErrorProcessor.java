/*
 * Reports zero total work, so it adds nothing to progress, and returns the fatal-error result at
 * once without touching any context.
 */
package com.privavik.pulse.installer.runtime;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Ends the run as a fatal error with the description already set, e.g. as the sequence of a
 * branch that must stop the installer.
 */
public class FatalErrorProcessor extends Processor {

	@Override
	public int getTotalWork() {
		return 0;
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		return SequenceResult.createFatalError();
	}
}
