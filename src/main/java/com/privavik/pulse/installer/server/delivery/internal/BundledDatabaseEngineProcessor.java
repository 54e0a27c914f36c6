/*
 * Step with no progress work that records the bundled engine as the database choice in the engine
 * option context and then moves on to the next step of its sequence.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Chooses the bundled database where no page asks for the engine.
 */
@ContextProvider(IDatabaseEngineOptionContext.class)
public class BundledDatabaseEngineProcessor extends Processor {

	@Override
	public int getTotalWork() {
		return 0;
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		getContextProvider().getContext(IDatabaseEngineOptionContext.class).setEngineOption(DatabaseEngine.BUNDLED);
		return SequenceResult.createNext();
	}
}
