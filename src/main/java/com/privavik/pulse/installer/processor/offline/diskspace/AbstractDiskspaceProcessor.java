/*
 * Checks that the target location has enough usable space. runWithErrorHandling gets the required
 * bytes and the target path from the subclass. It measures free space on the nearest existing
 * ancestor of that path and continues when that is enough. Otherwise it writes a formatted message
 * into the unexpected-error context and jumps to the insufficient-diskspace branch that the
 * ProcessorOn annotation requires. Failures such as a missing target take the base class's fatal
 * path.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@ProcessorOn(required = "insufficient-diskspace")
@ContextConsumer(IConfigurationContext.class)
@ConfigurationConsumer(DiskspaceKeys.class)
public abstract class AbstractDiskspaceProcessor extends ProcessorWithFatalErrorHandling {

	private static final long MB = 1024L * 1024L;

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Two units: one is handed to the subclass's calculation, the other covers the free-space
		// check.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		long required = calculateRequiredDiskspace(progress.split(1));
		// The target may not exist yet, so free space is read from its nearest existing ancestor.
		File partition = existingAncestor(lookupTargetPartition());
		long free = partition.getUsableSpace();
		progress.worked(1);
		InstallLog.install().info("Disk space on " + partition + ": required " + required + ", free " + free);
		// Equal amounts count as enough.
		if (free >= required) {
			return SequenceResult.createNext();
		}
		String pattern = getContextProvider().getContext(IConfigurationContext.class)
				.get(DiskspaceKeys.ERROR_INSUFFICIENT_DISKSPACE);
		// Both sizes are rounded up to whole megabytes for the message. For example, 1 048 577
		// bytes required shows as 2 while 1 048 576 free shows as 1.
		getContextProvider().getContext(IUnexpectedErrorContext.class).setSimpleErrorDescription(
				MessageFormat.format(pattern, toMB(required), toMB(free), partition.getPath()));
		return createJumpResult("insufficient-diskspace");
	}

	/**
	 * By default this is the subclass's extra space alone; an override can add to it.
	 */
	protected long calculateRequiredDiskspace(IProgressMonitor monitor) throws Exception {
		return calculateExtraDiskspace(monitor);
	}

	protected abstract long calculatePadding();

	protected abstract long calculateExtraDiskspace(IProgressMonitor monitor) throws Exception;

	protected abstract File lookupTargetPartition();

	private static File existingAncestor(File target) throws IOException {
		if (target == null) {
			throw new IOException("No target location to check for disk space");
		}
		File file = target.getAbsoluteFile();
		// Walks up until some ancestor exists. A relative path is first made absolute against the
		// working directory.
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file == null) {
			throw new IOException("No existing parent of " + target);
		}
		return file;
	}

	private static long toMB(long bytes) {
		// Ceiling division: 1 byte gives 1, exactly 1 048 576 gives 1, and 1 048 577 gives 2.
		return (bytes + MB - 1) / MB;
	}
}
