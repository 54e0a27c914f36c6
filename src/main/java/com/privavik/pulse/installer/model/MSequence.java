/*
 * Holds steps in insertion order, and indexOf finds a step by id with a linear scan.
 * collectClasses walks branches recursively, so nested sequences add their classes to the same
 * set.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of steps; jump targets and branches name steps by id.
 */
public class MSequence {

	private final List<MStep> steps = new ArrayList<MStep>();

	/**
	 * Appends a step of the given Module or Processor class; its id is the class's simple name.
	 */
	public MStep add(Class<?> type) {
		MStep step = new MStep(type);
		steps.add(step);
		return step;
	}

	public List<MStep> getSteps() {
		// Read-only view of the steps; changes go only through add.
		return Collections.unmodifiableList(steps);
	}

	/**
	 * Returns the first match, or -1 when no step has the id; with steps A, B and C, indexOf("B")
	 * is 1.
	 */
	public int indexOf(String id) {
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds the classes of every step, common processor and branch step, at any depth.
	 */
	public void collectClasses(Set<Class<?>> classes) {
		// Because the caller's set gathers the classes, a class used in several steps or branches
		// appears only once.
		for (MStep step : steps) {
			classes.add(step.getType());
			classes.addAll(step.getCommonProcessors());
			for (MSequence branch : step.getBranches().values()) {
				branch.collectClasses(classes);
			}
		}
	}
}
