/*
 * Base of the steps that show a page. SequenceMachine creates one reflectively, calls init with
 * the step's scope and id, and attaches the step's common processors. It then calls run with
 * FORWARD, or BACKWARD when a Back led to it. createJumpResult throws IllegalArgumentException for
 * a null label, as SequenceResult.createJump does.
 */
package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.context.IScopedContextProvider;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class Module {

	public enum RunDirection {
		FORWARD, BACKWARD
	}

	private IScopedContextProvider contextProvider;
	private String id;
	private List<?> commonProcessors = Collections.emptyList();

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

	public List<?> getCommonProcessors() {
		return commonProcessors;
	}

	public void setCommonProcessors(List<?> processors) {
		// Null gives an empty list; otherwise the caller's list is wrapped read-only rather than
		// copied.
		this.commonProcessors = processors == null ? Collections.emptyList() : Collections.unmodifiableList(processors);
	}

	public SequenceResult createJumpResult(String label) {
		return SequenceResult.createJump(label);
	}

	public String getPrimaryBundle() {
		return "com.privavik.pulse.installer";
	}

	public abstract SequenceResult run(RunDirection direction);
}
