/*
 * Splits a module run into a direction check, a choice between a GUI page and an unattended run,
 * and the shared loop runProcessors. Both paths and the elevated child reuse that loop. A page's
 * execute calls back into runProcessors with itself as monitor, visualization and blocked
 * callback, while unattended detail texts go to the install log. The loop hands each processor its
 * callbacks just before running it.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.processor.ICancelBlockingProcessor;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Runs the module's common processors in order under a progress page, each weighted by its total
 * work, and returns without a click: the first result other than NEXT ends the module, a fatal
 * error becomes the module's "fatal-error" jump. Unattended (no GUI container) the same work runs
 * without a page.
 */
public abstract class AbstractProgressModule extends Module {

	protected TextKey titleMessageID;
	protected TextKey subtitleMessageID;
	protected TextKey descriptionMessageID;

	protected AbstractProgressModule(TextKey title, TextKey subtitle, TextKey description) {
		this.titleMessageID = title;
		this.subtitleMessageID = subtitle;
		this.descriptionMessageID = description;
	}

	protected AbstractProgressPage createProgressPage() {
		return new GenericProgressPage(titleMessageID, subtitleMessageID, descriptionMessageID);
	}

	@Override
	public SequenceResult run(RunDirection direction) {
		// Back passes through to the page before: the work is redone on the way forward.
		if (direction == RunDirection.BACKWARD) {
			return SequenceResult.createBack();
		}
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		if (container == null) {
			return runProcessors(new NullProgressMonitor(), text -> InstallLog.install().info(text), null);
		}
		AbstractProgressPage page = createProgressPage();
		container.showPage(page);
		return page.execute(this);
	}

	/** The page, when there is one, hears when a processor blocks cancelling. */
	protected SequenceResult runProcessors(IProgressMonitor monitor, IProgressVisualization visualization,
			AbstractProgressPage page) {
		List<?> processors = getCommonProcessors();
		int[] weights = new int[processors.size()];
		int total = 0;
		for (int i = 0; i < weights.length; i++) {
			// Negative totals count as zero, so such a processor gets no share of the bar. For
			// example, totals 1000, -5 and 500 give weights 1000, 0 and 500 out of 1500.
			weights[i] = Math.max(0, ((Processor) processors.get(i)).getTotalWork());
			total += weights[i];
		}
		SubMonitor progress = SubMonitor.convert(monitor, total);
		try {
			for (int i = 0; i < weights.length; i++) {
				Processor processor = (Processor) processors.get(i);
				// SubMonitor.split also checks for cancellation and throws
				// OperationCanceledException when the monitor is cancelled, so the loop stops
				// before the next processor starts.
				IProgressMonitor child = progress.split(weights[i]);
				if (processor instanceof IProgressAwareProcessor) {
					((IProgressAwareProcessor) processor).setProgressCallback(visualization);
				}
				boolean blocking = false;
				if (processor instanceof ICancelBlockingProcessor) {
					((ICancelBlockingProcessor) processor).setBlockedCallback(page);
					// The blocked state is read once, before the run. Cancel is turned off only
					// for that run and turned back on in the finally block, even if the processor
					// throws.
					blocking = ((ICancelBlockingProcessor) processor).isCancelBlocked();
				}
				if (page != null && blocking) {
					page.setCancelBlocked(true);
				}
				SequenceResult result;
				try {
					result = processor.run(child);
				} finally {
					if (page != null && blocking) {
						page.setCancelBlocked(false);
					}
				}
				// A null result counts as NEXT, so the loop goes on.
				if (result == null || result.getType() == SequenceResultType.NEXT) {
					continue;
				}
				return result.isFatalError() ? createJumpResult(ISequenceIdentifier.FATAL_ERROR) : result;
			}
		} finally {
			// Runs on every exit, including early returns and exceptions. On a page this fills the
			// bar.
			monitor.done();
		}
		// Reached only when every processor returned NEXT or null. A cancellation noticed by then
		// ends the module with an exception instead of NEXT.
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		return SequenceResult.createNext();
	}
}
