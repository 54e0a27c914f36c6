/*
 * Runs small sequences through SequenceMachine with minimal modules that record what they do in
 * the static TRACE list, then compares the trace and the exit code. Each test builds an MSequence.
 * run wraps it in an installer definition, creates the contexts with a temp folder and hands them
 * the machine before starting it. The nested modules are static classes because the sequence names
 * them by class and the machine creates them, so data they need, such as UndoFile.file, goes
 * through static fields.
 */
package com.privavik.pulse.installer.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.ContextRegistry;
import com.privavik.pulse.installer.runtime.Installer;
import com.privavik.pulse.installer.runtime.InstallerDefinition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequenceMachineTest {

	/**
	 * Shared by all nested modules and cleared before each test, so traces do not carry over.
	 */
	static final List<String> TRACE = new ArrayList<String>();

	@TempDir
	Path temp;

	@BeforeEach
	void clear() {
		TRACE.clear();
	}

	private int run(MSequence sequence, IGUIContainer container) {
		InstallerDefinition definition = new InstallerDefinition("test", new MInstallerInstance("test", "1.0.0", null), sequence);
		ContextRegistry contexts = Installer.createContexts(definition, new Properties(), temp.toFile());
		SequenceMachine machine = new SequenceMachine(sequence, contexts, container, null);
		// Must be set before run, since Page reads the machine back through its context provider.
		contexts.setSequenceMachine(machine);
		// Returns 0 when the sequence completes and 1 after a fatal error, as the tests expect.
		return machine.run();
	}

	@Test
	void jumpGoesToTheTargetMappedForTheLabel() {
		MSequence s = new MSequence();
		// on maps the label "skip" that Jump returns to the module with id C, so B never runs;
		// modules added without an id are traced under their class name.
		s.add(Jump.class).on("skip", "C");
		s.add(Step.class).id("B");
		s.add(Step.class).id("C");
		assertEquals(0, run(s, null));
		assertEquals(Arrays.asList("Jump", "C"), TRACE);
	}

	@Test
	void branchReturnsTheLastResultOfItsSequence() {
		MSequence branch = new MSequence();
		// Jumping to RETURN_TO_PARENT ends the branch early with "extra" as data, which Branching
		// appends to the trace; "not-reached" must not appear.
		branch.add(ReturnToParent.class);
		branch.add(Step.class).id("not-reached");
		MSequence s = new MSequence();
		s.add(Branching.class).branch("test-branch", branch);
		s.add(Step.class).id("after");
		assertEquals(0, run(s, null));
		assertEquals(Arrays.asList("Branching", "ReturnToParent", "extra", "after"), TRACE);
	}

	@Test
	void backRerunsThePreviousModuleBackward() {
		MSequence s = new MSequence();
		s.add(Page.class).id("first");
		// Only the second page goes back, and only on its first visit. The machine then skips the
		// processor and reruns first backward, still as the first step, and afterwards runs
		// everything forward again.
		s.add(Step.class).id("processor");
		s.add(Page.class).id("second");
		assertEquals(0, run(s, new Container()));
		assertEquals(Arrays.asList("first FORWARD first-step", "processor", "second FORWARD", "first BACKWARD first-step",
				"processor", "second FORWARD"), TRACE);
	}

	@Test
	void fatalErrorUndoesInReverseAndPrintsTheDescription() throws Exception {
		File created = temp.resolve("created").toFile();
		Files.writeString(created.toPath(), "x");
		// Set statically before run, because the machine instantiates UndoFile itself.
		UndoFile.file = created;
		MSequence s = new MSequence();
		s.add(Undoable.class).id("u1");
		s.add(UndoFile.class);
		s.add(Undoable.class).id("u2");
		s.add(Failing.class);
		s.add(Step.class).id("not-reached");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream original = System.err;
		// The fatal error's description is printed to System.err, so it is captured here and
		// restored in finally even if the assertion fails.
		System.setErr(new PrintStream(err, true));
		try {
			assertEquals(1, run(s, null));
		} finally {
			System.setErr(original);
		}
		// Undo runnables run in reverse order of registration, and the registered file is deleted.
		assertEquals(Arrays.asList("u1", "u2", "Failing", "undo u2", "undo u1"), TRACE);
		assertFalse(created.exists());
		assertTrue(err.toString().contains("disk on fire"), err.toString());
	}

	static class Step extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			TRACE.add(getId());
			// null counts as moving on to the next module.
			return null;
		}
	}

	static class Jump extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			TRACE.add(getId());
			return createJumpResult("skip");
		}
	}

	static class ReturnToParent extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			TRACE.add(getId());
			return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT, "extra");
		}
	}

	static class Branching extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			TRACE.add(getId());
			TRACE.add(String.valueOf(branch(new TestBranch(getContextProvider())).getExtraData()));
			return SequenceResult.createNext();
		}
	}

	@BranchID("test-branch")
	static class TestBranch implements IBranch {
		private final IScopedContextProvider provider;

		TestBranch(IScopedContextProvider provider) {
			this.provider = provider;
		}

		@Override
		public IScopedContextProvider getContextProvider() {
			return provider;
		}
	}

	static class Page extends Module {
		private int visits;

		@Override
		public SequenceResult run(RunDirection direction) {
			boolean first = getContextProvider().getSequenceMachine().isFirstStep();
			TRACE.add(getId() + " " + direction + (first ? " first-step" : ""));
			// visits lives on the instance, so the second visit goes forward only if the machine
			// reuses the same Page object.
			return "second".equals(getId()) && visits++ == 0 ? SequenceResult.createBack() : SequenceResult.createNext();
		}
	}

	static class Undoable extends Processor {
		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			TRACE.add(getId());
			getContextProvider().getContext(IUndoInstallContext.class).addUndoRunnable(new IUndoRunnable() {
				public IStatus run(IProgressMonitor m) {
					// getId here is the enclosing Undoable's id, so each undo traces as "undo u1"
					// or "undo u2".
					TRACE.add("undo " + getId());
					return Status.OK_STATUS;
				}

				public void cleanup(IProgressMonitor m) {
				}

				public int getWorkEstimate() {
					return 1;
				}
			});
			return null;
		}
	}

	static class UndoFile extends Processor {
		static File file;

		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			getContextProvider().getContext(IUndoInstallContext.class).addFileToDelete(file);
			return null;
		}
	}

	static class Failing extends ProcessorWithFatalErrorHandling {
		@Override
		protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
			TRACE.add(getId());
			// The base class turns this exception into a fatal error and asks describeError for
			// the text that gets printed.
			throw new IllegalStateException("boom");
		}

		@Override
		protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
			context.setSimpleErrorDescription("disk on fire");
			return true;
		}
	}

	/**
	 * Does nothing and returns null everywhere; the back test needs a container passed to the
	 * machine, but no window.
	 */
	static class Container implements IGUIContainer {
		public void showPage(IContentPage page) {
		}

		public SequenceResult waitForModule() {
			return null;
		}

		public void updateButtons() {
		}

		public void goForward() {
		}

		public Shell getShell() {
			return null;
		}

		public void cancel() {
		}

		public void setCurrentModule(Module module) {
		}
	}
}
