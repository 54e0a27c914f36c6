/*
 * Tests the disk space check of AbstractDiskspaceProcessor with the required amount chosen per
 * test. The anonymous subclass reports that amount both as padding and as extra space, and points
 * at a directory inside the temporary folder that does not exist yet. It leaves error description
 * to the base class. The configuration proxy answers only the insufficient-space message key, with
 * a pattern whose placeholders 0 and 2 the check fills in.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.TestContextProvider;

import java.io.File;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractDiskspaceProcessorTest {

	@TempDir
	File dir;

	/**
	 * Compares by identity, so only the ERROR_INSUFFICIENT_DISKSPACE constant itself gets the
	 * pattern and every other key reads as null.
	 */
	private final TestContextProvider scope = new TestContextProvider()
			.with(IConfigurationContext.class, key -> key == DiskspaceKeys.ERROR_INSUFFICIENT_DISKSPACE ? "need {0} MB at {2}" : null);

	private SequenceResult check(long required) {
		AbstractDiskspaceProcessor processor = new AbstractDiskspaceProcessor() {
			@Override
			protected long calculatePadding() {
				return required;
			}

			@Override
			protected long calculateExtraDiskspace(IProgressMonitor monitor) {
				return calculatePadding();
			}

			@Override
			protected File lookupTargetPartition() {
				// This path does not exist. The expected message names dir instead, which is the
				// nearest existing directory above it.
				return new File(dir, "not/created/yet");
			}

			@Override
			protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
				return false;
			}
		};
		processor.init(scope, "diskspace", new TreeSet<String>());
		return processor.run(new NullProgressMonitor());
	}

	@Test
	void shortageJumpsWithDescription() {
		// Adding 2^40 bytes (one tebibyte) to the space usable right now makes the requirement
		// exceed what the partition offers, whatever its size.
		SequenceResult result = check(dir.getUsableSpace() + (1L << 40));

		// A shortage jumps to the insufficient-diskspace target instead of failing. The MB figure
		// depends on the machine, so only the prefix and the suffix of the description are
		// checked.
		assertEquals("insufficient-diskspace", result.getJumpTarget());
		String description = scope.errors.getSimpleErrorDescription();
		assertTrue(description.startsWith("need ") && description.endsWith(" MB at " + dir.getPath()), description);
	}

	@Test
	void enoughSpaceContinues() {
		// A requirement of 1024 stays below the usable space here, so the run continues and no
		// description is set.
		assertEquals(SequenceResult.SequenceResultType.NEXT, check(1024).getType());
		assertNull(scope.errors.getSimpleErrorDescription());
	}
}
