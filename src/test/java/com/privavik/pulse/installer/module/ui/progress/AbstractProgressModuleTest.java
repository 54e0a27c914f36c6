/*
 * Exercises AbstractProgressModule through a Progress subclass that runs a list of Step
 * processors, both headless and inside a real GUIContainer window. Each Step records its name in
 * ran and returns a preset result. Under the window it also checks, on the display thread, that it
 * received the progress page and that Cancel is enabled exactly when the step does not block it.
 * run supplies contexts that are empty proxies and a container taken from the container field.
 */
package com.privavik.pulse.installer.module.ui.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.GUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.module.Module.RunDirection;
import com.privavik.pulse.installer.module.SequenceMachine;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.ICancelBlockingProcessor;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.Processor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class AbstractProgressModuleTest {

	private final List<String> ran = new ArrayList<String>();
	/**
	 * null in headless runs; Step uses this to decide whether to check the page and the button.
	 */
	private IGUIContainer container;

	private class Step extends Processor implements IProgressAwareProcessor, ICancelBlockingProcessor {
		private final String name;
		private final SequenceResult result;
		private final boolean blocks;
		private IProgressVisualization visualization;

		Step(String name, SequenceResult result, boolean blocks) {
			this.name = name;
			this.result = result;
			this.blocks = blocks;
		}

		@Override
		public SequenceResult run(IProgressMonitor monitor) {
			ran.add(name);
			if (container != null) {
				assertTrue(visualization instanceof AbstractProgressPage, "the shown page reports details");
				boolean[] cancelEnabled = new boolean[1];
				Shell shell = container.getShell();
				// Widgets may only be read on the display thread, so the state is fetched with
				// syncExec through a one-element array.
				shell.getDisplay().syncExec(() -> cancelEnabled[0] = findButton(shell, IDialogConstants.CANCEL_LABEL).isEnabled());
				assertEquals(!blocks, cancelEnabled[0], "Cancel is off exactly while " + name + " blocks it");
			}
			return result;
		}

		public void setProgressCallback(IProgressVisualization callback) {
			visualization = callback;
		}

		public void setBlockedCallback(IBlockedCallback callback) {
		}

		public boolean isCancelBlocked() {
			return blocks;
		}
	}

	/** Jumps carry the label they were made from, as the engine's label map would. */
	private static class Progress extends AbstractProgressModule {
		Progress() {
			super(new TextKey(), new TextKey(), new TextKey());
		}

		@Override
		public SequenceResult createJumpResult(String label) {
			// Prefixing the label shows which label the module asked for, for example
			// "mapped:fatal-error".
			return SequenceResult.createJump("mapped:" + label);
		}
	}

	/**
	 * Depth-first search of the widget tree; returns the first button whose text matches, or null.
	 */
	private static Button findButton(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText())) {
				return (Button) c;
			}
			Button inner = c instanceof Composite ? findButton((Composite) c, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static Object fake(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == String.class ? "" : null);
	}

	private SequenceResult run(boolean gui, Step... steps) {
		IScopedContextProvider provider = new IScopedContextProvider() {
			@SuppressWarnings("unchecked")
			public <T> T getContext(Class<T> type) {
				return (T) fake(type);
			}

			@SuppressWarnings("unchecked")
			public <T> T getContainer(Class<T> type) {
				return (T) container;
			}

			public SequenceMachine getSequenceMachine() {
				return null;
			}
		};
		Progress module = new Progress();
		// The module gets its id and provider before its processors, then runs forward once.
		module.init(provider, "progress", null);
		module.setCommonProcessors(Arrays.asList(steps));
		if (!gui) {
			return module.run(RunDirection.FORWARD);
		}
		GUIContainer window = new GUIContainer(provider);
		// Set before open so getContainer and the steps see the window.
		container = window;
		SequenceResult[] result = new SequenceResult[1];
		// The module runs inside the callback given to open; its result leaves the lambda through
		// an array.
		window.open(() -> {
			window.setCurrentModule(module);
			result[0] = module.run(RunDirection.FORWARD);
		});
		return result[0];
	}

	@Test
	void runsInOrderUntilTheFirstResultThatIsNotNext() {
		SequenceResult result = run(false, new Step("a", SequenceResult.createNext(), false), new Step("b", null, false),
				new Step("c", SequenceResult.createJump("elsewhere"), false), new Step("d", null, false));
		assertEquals(Arrays.asList("a", "b", "c"), ran);
		assertEquals("elsewhere", result.getJumpTarget());
	}

	@Test
	void fatalErrorBecomesTheModulesFatalErrorJump() {
		// A fatal error is not passed on as is: the module jumps through its "fatal-error" label,
		// which Progress prefixes.
		SequenceResult result = run(false, new Step("a", SequenceResult.createFatalError(), false), new Step("b", null, false));
		assertEquals(Arrays.asList("a"), ran);
		assertEquals("mapped:fatal-error", result.getJumpTarget());
	}

	@Test
	void runsUnderTheProgressPageWithCancelOffWhileBlocked() {
		// b blocks cancel, so the button must be off only while b runs and on again for c.
		SequenceResult result = run(true, new Step("a", null, false), new Step("b", null, true), new Step("c", null, false));
		assertEquals(Arrays.asList("a", "b", "c"), ran);
		assertEquals(SequenceResult.SequenceResultType.NEXT, result.getType());
	}
}
