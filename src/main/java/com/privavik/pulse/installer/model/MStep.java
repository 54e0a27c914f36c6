/*
 * Describes one step of a sequence for SequenceMachine: the class to create, its id, where each
 * jump label leads, the sub-sequences its branches run and the processor classes created with it.
 * The setters return this, so a step is built in one chain, and the getters hand out read-only
 * views. MStep does not override equals, so SequenceMachine's cache keeps one object per MStep
 * instance.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Module or Processor class in a sequence, with the targets of its labels, the sub-sequences of
 * its branch ids and its common processors.
 */
public class MStep {

	private final Class<?> type;
	private String id;
	private final Map<String, String> targets = new HashMap<String, String>();
	private final Map<String, MSequence> branches = new HashMap<String, MSequence>();
	private final List<Class<?>> commonProcessors = new ArrayList<Class<?>>();

	public MStep(Class<?> type) {
		this.type = type;
		// Two steps of the same class share this id until id() gives one of them another.
		this.id = type.getSimpleName();
	}

	public MStep id(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Maps a label of the step's @ModuleOn/@ProcessorOn to a step id of the same or the top
	 * sequence, or to an id of ISequenceIdentifier.
	 */
	public MStep on(String label, String target) {
		// A second mapping for the same label replaces the first.
		targets.put(label, target);
		return this;
	}

	public MStep branch(String branchId, MSequence sequence) {
		branches.put(branchId, sequence);
		return this;
	}

	public MStep common(Class<?>... processors) {
		// Order and duplicates are kept; SequenceMachine.reopen tries these from last to first.
		commonProcessors.addAll(Arrays.asList(processors));
		return this;
	}

	public Class<?> getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getTarget(String label) {
		return targets.get(label);
	}

	public Map<String, MSequence> getBranches() {
		return Collections.unmodifiableMap(branches);
	}

	public List<Class<?>> getCommonProcessors() {
		return Collections.unmodifiableList(commonProcessors);
	}
}
