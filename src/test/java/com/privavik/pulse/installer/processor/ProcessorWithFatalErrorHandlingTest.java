/*
 * Checks how ProcessorWithFatalErrorHandling turns an exception thrown from runWithErrorHandling
 * into a result and an error report. Each test uses runFailing to build an anonymous processor
 * that always throws the given exception. That processor records every status handed to
 * describeError, lets a callback act on the error context, and then returns false. The assertions
 * on the shared TestContextProvider show what the base class itself adds: a default description
 * taken from the exception message, an ERROR status carrying the exception, and a fatal result
 * unless only warnings were reported.
 */
package com.privavik.pulse.installer.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

class ProcessorWithFatalErrorHandlingTest {

	private final TestContextProvider scope = new TestContextProvider();
	/**
	 * Collects every status the processor passes to describeError, in order. JUnit creates a new
	 * test instance per method, so each test starts with an empty list.
	 */
	private final List<IStatus> described = new ArrayList<IStatus>();

	private SequenceResult runFailing(Exception failure, BiConsumer<IStatus, IUnexpectedErrorContext> describe) {
		ProcessorWithFatalErrorHandling processor = new ProcessorWithFatalErrorHandling() {
			@Override
			protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
				throw failure;
			}

			@Override
			protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
				described.add(status);
				describe.accept(status, context);
				// Returning false is the case under test; the expectations below show what the
				// base class then supplies for whatever the callback left unset.
				return false;
			}
		};
		// init hands the processor the scope from which the assertions later read the error
		// context.
		processor.init(scope, "failing", new TreeSet<String>());
		return processor.run(new NullProgressMonitor());
	}

	@Test
	void undescribedFailureGetsDefaultDescriptionAndIsFatal() {
		Exception failure = new IllegalStateException("disk on fire");
		SequenceResult result = runFailing(failure, (s, c) -> { });

		// The callback does nothing, so the message text and the single ERROR status found here
		// were supplied by the processor itself.
		assertSame(failure, described.get(0).getException());
		assertEquals("disk on fire", scope.errors.getSimpleErrorDescription());
		assertEquals(1, scope.errors.statuses.size());
		assertEquals(IStatus.ERROR, scope.errors.statuses.get(0).getSeverity());
		assertSame(failure, scope.errors.statuses.get(0).getException());
		assertTrue(result.isFatalError());
	}

	@Test
	void ownDescriptionIsKept() {
		// A description set by the callback must survive, so the default applies only when none
		// was set.
		SequenceResult result = runFailing(new Exception("raw"), (s, c) -> c.setSimpleErrorDescription("friendly"));

		assertEquals("friendly", scope.errors.getSimpleErrorDescription());
		assertTrue(result.isFatalError());
	}

	@Test
	void warningOnlyFailureContinues() {
		// Reporting only a WARNING status lets the run continue with NEXT.
		SequenceResult result = runFailing(new Exception("no hostname"),
				(s, c) -> c.addError(new Status(IStatus.WARNING, "test", "warn", s.getException())));

		assertEquals(SequenceResult.SequenceResultType.NEXT, result.getType());
		// A size of one shows that no ERROR status is added on top of the warning.
		assertEquals(1, scope.errors.statuses.size());
		assertEquals(IStatus.WARNING, scope.errors.statuses.get(0).getSeverity());
	}
}
