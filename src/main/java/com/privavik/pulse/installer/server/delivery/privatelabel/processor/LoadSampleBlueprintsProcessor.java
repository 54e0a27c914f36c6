/*
 * A processor whose run neither reports progress nor changes anything, and returns null in place
 * of a SequenceResult for the caller to handle.
 */
package com.privavik.pulse.installer.server.delivery.privatelabel.processor;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

public class LoadSampleBlueprintsProcessor extends Processor {

    public LoadSampleBlueprintsProcessor() {
    	super();
    }
           
	// Performs no work.
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
        return null;
	}
}
