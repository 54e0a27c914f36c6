/*
 * Step with no progress work that always answers with a jump to the target its sequence names
 * continue; the annotation declares that name as required by the step.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Goes on at the step its sequence maps "continue" to, where a branch of steps joins the steps it
 * passed by.
 */
@ProcessorOn(required = "continue")
public class ContinueProcessor extends Processor {

	@Override
	public int getTotalWork() {
		return 0;
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		return createJumpResult("continue");
	}
}
