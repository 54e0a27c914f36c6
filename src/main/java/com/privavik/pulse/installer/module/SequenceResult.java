/*
 * Carries a step's outcome to SequenceMachine: NEXT moves on, BACK returns to the previous page,
 * and JUMP names a label that the step's on() targets resolve. NEXT and BACK are shared instances,
 * and every JUMP is a new object holding its label and optional extra data. toString shows a jump
 * as, for example, JUMP(option2).
 */
package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.model.ISequenceIdentifier;

public final class SequenceResult {

	public enum SequenceResultType {
		NEXT, BACK, JUMP
	}

	private static final SequenceResult NEXT = new SequenceResult(SequenceResultType.NEXT, null, null);
	private static final SequenceResult BACK = new SequenceResult(SequenceResultType.BACK, null, null);

	private final SequenceResultType type;
	private final String jumpTarget;
	private final Object extraData;

	private SequenceResult(SequenceResultType type, String jumpTarget, Object extraData) {
		this.type = type;
		this.jumpTarget = jumpTarget;
		this.extraData = extraData;
	}

	public static SequenceResult createNext() {
		return NEXT;
	}

	public static SequenceResult createBack() {
		return BACK;
	}

	public static SequenceResult createJump(String id) {
		return createJump(id, null);
	}

	public static SequenceResult createJump(String id, Object extraData) {
		if (id == null) {
			throw new IllegalArgumentException("A jump needs a target");
		}
		return new SequenceResult(SequenceResultType.JUMP, id, extraData);
	}

	public static SequenceResult createFatalError() {
		return createJump(ISequenceIdentifier.FATAL_ERROR);
	}

	public SequenceResultType getType() {
		return type;
	}

	public String getJumpTarget() {
		return jumpTarget;
	}

	public Object getExtraData() {
		return extraData;
	}

	/**
	 * True only for a JUMP whose label is FATAL_ERROR itself, as createFatalError builds it; a
	 * label that on() maps to FATAL_ERROR does not count here.
	 */
	public boolean isFatalError() {
		return type == SequenceResultType.JUMP && ISequenceIdentifier.FATAL_ERROR.equals(jumpTarget);
	}

	@Override
	public String toString() {
		return type == SequenceResultType.JUMP ? "JUMP(" + jumpTarget + ")" : type.name();
	}
}
