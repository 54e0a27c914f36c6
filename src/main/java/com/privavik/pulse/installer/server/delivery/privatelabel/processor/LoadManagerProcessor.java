/*
 * A processor whose run leaves the progress monitor untouched and returns null in place of a
 * SequenceResult.
 */
package com.privavik.pulse.installer.server.delivery.privatelabel.processor;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

public class LoadManagerProcessor extends Processor {

	public LoadManagerProcessor() {
		super();
	}


	// Performs no work.
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		return null;
	}
}
