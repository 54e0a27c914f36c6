/*
 * The base of the installer's work steps. init stores the context provider and id, and run does
 * the work against a progress monitor and returns a sequence result. getTotalWork gives the step's
 * weight in the module's progress bar, and the helpers build a jump result or delegate branching
 * to the sequence machine.
 */
package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class Processor {

	private IScopedContextProvider contextProvider;
	private String id;

	public void init(IScopedContextProvider provider, String id, Set<String> bundleIds) {
		this.contextProvider = provider;
		this.id = id;
	}

	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}

	public String getId() {
		return id;
	}

	public int getTotalWork() {
		// A default weight of 1000, so processors that keep it share the bar equally.
		return 1000;
	}

	public abstract SequenceResult run(IProgressMonitor monitor);

	protected SequenceResult createJumpResult(String label) {
		return SequenceResult.createJump(label);
	}

	protected SequenceResult branch(IBranch branch) {
		return branch.getContextProvider().getSequenceMachine().branch(branch);
	}
}
