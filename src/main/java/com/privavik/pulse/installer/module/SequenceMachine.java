/*
 * Drives the installer's steps. runSequence walks a sequence by index, creating each step's object
 * once, running it and following its NEXT, BACK or JUMP result; branch starts a nested runSequence
 * for the current step's sub-sequence. Each running sequence has a Frame on a stack, and the
 * Frame's history lists the indexes it visited. Back and isFirstStep read that history, and jumps
 * trim it. A jump from a nested sequence to a step of the top one, and every stop, travel as
 * OperationCanceledException up through the nested runs. run and runOnly catch whatever escapes
 * and pass it to end, which undoes and reports.
 */
package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.module.Module.RunDirection;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.context.InstallerWarningContextImpl;
import com.privavik.pulse.installer.runtime.context.UndoInstallContextImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Runs an installer's top sequence and the branch sub-sequences its steps ask for. Without a
 * container (unattended) a page, a fatal error or a cancel prints the error description and ends
 * the run after the undo.
 */
public class SequenceMachine {

	private final MSequence top;
	private final IScopedContextProvider root;
	private final IGUIContainer container;
	private final Class<?> errorModule;
	/**
	 * The innermost running sequence comes first. Every access to this stack and to a frame's
	 * history holds this object's lock, so isFirstStep and branch read a consistent state.
	 */
	private final Deque<Frame> frames = new ArrayDeque<Frame>();
	/**
	 * Holds one object per MStep, so a page or processor that Back or a jump revisits is the same
	 * object with its earlier state.
	 */
	private final Map<MStep, Object> instances = new HashMap<MStep, Object>();
	/**
	 * Set by stop and read by end, to tell a deliberate stop from any other cancel.
	 */
	private volatile String stopMessage;
	/**
	 * The top-sequence label a nested sequence jumped to. It is set just before the cancel is
	 * thrown and cleared once the outermost frame has moved there.
	 */
	private volatile String jumpTarget;

	public SequenceMachine(MSequence top, IScopedContextProvider root, IGUIContainer container, Class<?> errorModule) {
		this.top = top;
		this.root = root;
		this.container = container;
		this.errorModule = errorModule;
	}

	public synchronized boolean isFirstStep() {
		Frame frame = frames.peek();
		return frame == null || frame.previousModule() < 0;
	}

	public SequenceResult branch(IBranch branch) {
		String id = null;
		for (Class<?> type = branch.getClass(); type != null && id == null; type = type.getSuperclass()) {
			BranchID branchId = type.getAnnotation(BranchID.class);
			id = branchId == null ? null : branchId.value();
		}
		MStep step;
		synchronized (this) {
			Frame frame = frames.peek();
			// The branches searched are those of the step the innermost frame visited last.
			step = frame == null ? null : frame.current();
		}
		MSequence sequence = step == null ? null : step.getBranches().get(id);
		if (sequence == null) {
			throw new IllegalStateException("No sequence for branch " + id + " of step " + (step == null ? null : step.getId()));
		}
		// The sub-sequence runs with the branch's own context provider, and its result, such as a
		// RETURN_TO_PARENT jump, goes back to the caller.
		return runSequence(sequence, branch.getContextProvider());
	}

	/**
	 * Runs the installer; 0 when it completed, 1 when it stopped (after the undo).
	 */
	public int run() {
		// Any Throwable, including the cancels used for stops and jumps, goes through end; the
		// undo context is discarded only after the top sequence completes.
		try {
			runSequence(top, root);
		} catch (Throwable t) {
			end(t);
			return 1;
		}
		((UndoInstallContextImpl) root.getContext(IUndoInstallContext.class)).discard();
		if (container == null) {
			for (IStatus warning : ((InstallerWarningContextImpl) root.getContext(IInstallerWarningContext.class)).getWarnings()) {
				System.err.println("Warning: " + warning.getMessage());
			}
		}
		return 0;
	}

	private void end(Throwable t) {
		String description;
		// A cancel counts as a stop only when stop has recorded a message. Any other cancel gets
		// the fixed cancellation text and no error page.
		boolean stopped = t instanceof OperationCanceledException && stopMessage != null;
		if (stopped) {
			description = root.getContext(IUnexpectedErrorContext.class).getSimpleErrorDescription();
			description = description == null ? stopMessage : description;
		} else if (t instanceof OperationCanceledException) {
			description = "The installation was cancelled.";
		} else {
			InstallLog.sequence().log(Level.SEVERE, "The installer stopped", t);
			description = t.getMessage() == null ? t.toString() : t.getMessage();
		}
		InstallLog.sequence().info("Undoing the installation: " + description);
		((UndoInstallContextImpl) root.getContext(IUndoInstallContext.class)).undo(new NullProgressMonitor());
		if (container == null) {
			System.err.println(description);
		} else if (errorModule != null && (stopped || !(t instanceof OperationCanceledException))) {
			root.getContext(IUnexpectedErrorContext.class).setSimpleErrorDescription(description);
			try {
				Module module = (Module) create(errorModule, root, ISequenceIdentifier.FATAL_ERROR);
				container.setCurrentModule(module);
				module.run(RunDirection.FORWARD);
			} catch (RuntimeException e) {
				InstallLog.sequence().log(Level.WARNING, "The error page failed", e);
			}
		}
	}

	private SequenceResult runSequence(MSequence sequence, IScopedContextProvider scope) {
		Frame frame = new Frame(sequence);
		synchronized (this) {
			frames.push(frame);
		}
		try {
			SequenceResult result = SequenceResult.createNext();
			RunDirection direction = RunDirection.FORWARD;
			int index = 0;
			while (index < sequence.getSteps().size()) {
				MStep step = sequence.getSteps().get(index);
				synchronized (this) {
					frame.history.add(index);
				}
				try {
					result = runStep(step, scope, direction);
				} catch (OperationCanceledException e) {
					// Only the outermost frame handles a pending jump. Inner frames rethrow it,
					// and their finally blocks pop them on the way out. A cancel with no pending
					// jump always propagates.
					if (jumpTarget == null || frame != frames.peekLast()) {
						throw e;
					}
					index = moveTo(frame, top.indexOf(jumpTarget));
					jumpTarget = null;
					direction = RunDirection.FORWARD;
					continue;
				}
				result = result == null ? SequenceResult.createNext() : result;
				// Only the step right after a BACK runs in the BACKWARD direction.
				direction = RunDirection.FORWARD;
				InstallLog.sequence().fine(step.getId() + " -> " + result);
				if (result.getType() == SequenceResult.SequenceResultType.NEXT) {
					index++;
				} else if (result.getType() == SequenceResult.SequenceResultType.BACK) {
					// Take steps page 0, processor 1 and page 2 with history [0, 1, 2]. BACK from
					// step 2 returns 0, skipping the processor. moveTo trims the history to [],
					// and the loop records 0 again before rerunning page 0 backward.
					int previous = frame.previousModule();
					if (previous < 0) {
						throw stop("Step " + step.getId() + " went back, but no page comes before it");
					}
					index = moveTo(frame, previous);
					direction = RunDirection.BACKWARD;
				} else {
					String label = result.getJumpTarget();
					String target = step.getTarget(label);
					// An unmapped RETURN_TO_PARENT or FATAL_ERROR label acts as its own target;
					// any other unmapped label ends in the IllegalStateException below.
					target = target == null && (ISequenceIdentifier.RETURN_TO_PARENT.equals(label) || ISequenceIdentifier.FATAL_ERROR.equals(label)) ? label : target;
					if (ISequenceIdentifier.RETURN_TO_PARENT.equals(target)) {
						return result;
					} else if (ISequenceIdentifier.FATAL_ERROR.equals(target)) {
						throw stop("Step " + step.getId() + " failed (" + label + ")");
					} else if (target != null && sequence.indexOf(target) >= 0) {
						index = moveTo(frame, sequence.indexOf(target));
					} else if (target != null && top.indexOf(target) >= 0) {
						jumpTarget = target;
						throw new OperationCanceledException(target);
					} else {
						throw new IllegalStateException("Step " + step.getId() + " ended with '" + label + "', which leads to no step of this installer");
					}
				}
			}
			return result;
		} finally {
			synchronized (this) {
				frames.pop();
			}
		}
	}

	/**
	 * Runs only the top sequence's step with this id, without pages: the elevated copy of an
	 * installer, whose contexts hold its parent's values. The last earlier processor providing each
	 * of the given contexts runs first, reopening what the parent could not hand over. 0 when the
	 * step did not fail, 1 when it failed or stopped (after the undo).
	 */
	public int runOnly(String id, Set<Class<?>> reopen) {
		int index = top.indexOf(id);
		Frame frame = new Frame(top);
		synchronized (this) {
			frames.push(frame);
		}
		try {
			if (index < 0) {
				throw new IllegalStateException("No step " + id + " in this installer");
			}
			// Each context is reopened by at most one earlier processor, in the set's iteration
			// order.
			for (Class<?> context : reopen) {
				reopen(frame, index, context);
			}
			MStep step = top.getSteps().get(index);
			synchronized (this) {
				frame.history.add(index);
			}
			Object instance = instance(step, root);
			SequenceResult result = instance instanceof Module ? ((Module) instance).run(RunDirection.FORWARD)
					: ((Processor) instance).run(new NullProgressMonitor());
			String label = result == null ? null : result.getJumpTarget();
			// Other results, including BACK or jumps to ordinary steps, count as success.
			if (label != null && (result.isFatalError() || ISequenceIdentifier.FATAL_ERROR.equals(step.getTarget(label)))) {
				throw stop("Step " + id + " failed (" + label + ")");
			}
		} catch (Throwable t) {
			end(t);
			return 1;
		} finally {
			synchronized (this) {
				frames.pop();
			}
		}
		((UndoInstallContextImpl) root.getContext(IUndoInstallContext.class)).discard();
		return 0;
	}

	private void reopen(Frame frame, int before, Class<?> context) {
		// Steps are searched from the one just before the target back to the first. Within a step,
		// the common processors are tried from last to first and the step's own class last,
		// because it sits at index 0.
		for (int i = before - 1; i >= 0; i--) {
			MStep step = top.getSteps().get(i);
			List<Class<?>> candidates = new ArrayList<Class<?>>(step.getCommonProcessors());
			candidates.add(0, step.getType());
			for (int c = candidates.size() - 1; c >= 0; c--) {
				Class<?> type = candidates.get(c);
				if (Processor.class.isAssignableFrom(type) && provides(type, context)) {
					synchronized (this) {
						// Recording the step makes it the frame's current step while the processor
						// runs, so a branch it opens finds that step's sub-sequences.
						frame.history.add(i);
					}
					SequenceResult result = ((Processor) create(type, root, step.getId() + "/" + type.getSimpleName()))
							.run(new NullProgressMonitor());
					if (result != null && result.getType() != SequenceResult.SequenceResultType.NEXT) {
						throw stop("Step " + type.getSimpleName() + " could not reopen " + context.getName() + " (" + result + ")");
					}
					// Only the first provider found runs; when no earlier step provides the
					// context, nothing runs for it.
					return;
				}
			}
		}
	}

	private static boolean provides(Class<?> type, Class<?> context) {
		for (Class<?> t = type; t != null; t = t.getSuperclass()) {
			ContextProvider provider = t.getAnnotation(ContextProvider.class);
			if (provider != null && Arrays.asList(provider.value()).contains(context)) {
				return true;
			}
		}
		return false;
	}

	private SequenceResult runStep(MStep step, IScopedContextProvider scope, RunDirection direction) {
		Object instance = instance(step, scope);
		if (instance instanceof Module) {
			if (container == null) {
				// An unattended run cannot show a page, so any Module step stops it.
				throw stop("Step " + step.getId() + " needs a page, which an unattended installation cannot show");
			}
			container.setCurrentModule((Module) instance);
			return ((Module) instance).run(direction);
		}
		return ((Processor) instance).run(new NullProgressMonitor());
	}

	private Object instance(MStep step, IScopedContextProvider scope) {
		Object instance;
		synchronized (instances) {
			// The scope matters only on first creation; later visits reuse the object built with
			// the scope of that first call.
			instance = instances.get(step);
			if (instance == null) {
				instance = create(step.getType(), scope, step.getId());
				// Common processors are created only for Module steps; a Processor step's common
				// list is not used here.
				if (instance instanceof Module) {
					List<Object> common = new ArrayList<Object>();
					for (Class<?> type : step.getCommonProcessors()) {
						common.add(create(type, scope, step.getId() + "/" + type.getSimpleName()));
					}
					((Module) instance).setCommonProcessors(common);
				}
				instances.put(step, instance);
			}
		}
		return instance;
	}

	// A plain cancel passes through the steps' error handling; the message says why the run stops.
	private OperationCanceledException stop(String message) {
		stopMessage = message;
		return new OperationCanceledException(message);
	}

	private synchronized int moveTo(Frame frame, int index) {
		// A revisited index trims the history from its last occurrence. For example, [0, 2, 3]
		// moving to 2 becomes [0], and the caller's next record gives [0, 2]. An unvisited index
		// leaves the history unchanged.
		int at = frame.history.lastIndexOf(index);
		if (at >= 0) {
			frame.history.subList(at, frame.history.size()).clear();
		}
		return index;
	}

	private static Object create(Class<?> type, IScopedContextProvider scope, String id) {
		Object step;
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			step = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create step " + type.getName(), e);
		}
		if (step instanceof Module) {
			((Module) step).init(scope, id, null);
		} else if (step instanceof Processor) {
			((Processor) step).init(scope, id, null);
		} else {
			throw new IllegalStateException(type.getName() + " is neither a Module nor a Processor");
		}
		return step;
	}

	private static final class Frame {

		final MSequence sequence;
		final List<Integer> history = new ArrayList<Integer>();

		Frame(MSequence sequence) {
			this.sequence = sequence;
		}

		MStep current() {
			return history.isEmpty() ? null : sequence.getSteps().get(history.get(history.size() - 1));
		}

		int previousModule() {
			// Starts one before the last entry, so the current step itself is skipped.
			for (int i = history.size() - 2; i >= 0; i--) {
				if (Module.class.isAssignableFrom(sequence.getSteps().get(history.get(i)).getType())) {
					return history.get(i);
				}
			}
			return -1;
		}
	}
}
