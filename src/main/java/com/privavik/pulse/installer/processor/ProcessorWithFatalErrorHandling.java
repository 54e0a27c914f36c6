/*
 * Turns any failure of a step, except cancellation, into a sequence result instead of an
 * exception. run calls the subclass's runWithErrorHandling, and anything thrown goes to
 * handleError. handleError lets the subclass describe the failure through describeError, which
 * writes to a recording wrapper around the shared unexpected-error context. If the subclass added
 * a status below ERROR severity, the failure is logged as a warning and the sequence goes on.
 * Otherwise it is logged as severe, recorded in the context, and the run ends as a fatal error.
 */
package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

@ContextConsumer(IUnexpectedErrorContext.class)
public abstract class ProcessorWithFatalErrorHandling extends Processor {

	/**
	 * Final, so a subclass cannot skip the handling; subclasses put their work in
	 * runWithErrorHandling instead.
	 */
	@Override
	public final SequenceResult run(IProgressMonitor monitor) {
		try {
			return runWithErrorHandling(monitor);
		} catch (OperationCanceledException e) {
			// Cancellation is rethrown unchanged, so it leaves the step as a cancel rather than
			// becoming a fatal-error result.
			throw e;
		} catch (Throwable t) {
			// Everything else, Errors included, becomes a result here instead of escaping the
			// step.
			return handleError(t);
		}
	}

	private SequenceResult handleError(Throwable t) {
		// An exception with no message falls back to its class name, so the description is never
		// null.
		String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse.installer", message, t);
		IUnexpectedErrorContext context = getContextProvider().getContext(IUnexpectedErrorContext.class);
		// describeError writes through this recorder, so its statuses reach the real context while
		// the most severe one is remembered.
		RecordingErrorContext recorder = new RecordingErrorContext(context);
		try {
			// If the subclass fails while describing, that is logged and ignored, so the original
			// failure is still reported below.
			describeError(status, recorder);
		} catch (RuntimeException e) {
			InstallLog.install().log(Level.WARNING, "Describing the failure of " + getId() + " failed", e);
		}
		// Only a status the subclass added can downgrade the failure. For example, a WARNING
		// (severity 2) is below ERROR (4), so the step counts as passed. No status, or an ERROR
		// status, falls through to the fatal path.
		if (recorder.added != null && recorder.added.getSeverity() < IStatus.ERROR) {
			InstallLog.install().log(Level.WARNING, "Step " + getId() + " failed without fatal error", t);
			return SequenceResult.createNext();
		}
		InstallLog.install().log(Level.SEVERE, "Step " + getId() + " failed", t);
		// A description set earlier, by describeError or by a previous step, is kept; the message
		// only fills an empty one.
		if (context.getSimpleErrorDescription() == null) {
			context.setSimpleErrorDescription(message);
		}
		context.addError(status);
		return SequenceResult.createFatalError();
	}

	protected abstract SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception;

	protected abstract boolean describeError(IStatus status, IUnexpectedErrorContext context);

	/**
	 * Implements the whole interface so it can be passed wherever the context is expected; apart
	 * from addError it only forwards.
	 */
	private static final class RecordingErrorContext implements IUnexpectedErrorContext {

		private final IUnexpectedErrorContext delegate;
		private IStatus added;

		RecordingErrorContext(IUnexpectedErrorContext delegate) {
			this.delegate = delegate;
		}

		@Override
		public void addError(IStatus status) {
			// A later status replaces the remembered one only if it is strictly more severe, so on
			// a tie the first one is kept.
			if (added == null || status.getSeverity() > added.getSeverity()) {
				added = status;
			}
			delegate.addError(status);
		}

		@Override
		public String getSimpleErrorDescription() {
			return delegate.getSimpleErrorDescription();
		}

		@Override
		public void setSimpleErrorDescription(String description) {
			delegate.setSimpleErrorDescription(description);
		}

		@Override
		public void init(IScopedContextProvider scopedProvider, IInstallerContextData data) throws TypedContextInitException {
			delegate.init(scopedProvider, data);
		}

		@Override
		public IStatus validate() {
			return delegate.validate();
		}
	}
}
