/*
 * Extracts bundled artifacts during an upgrade. Before delegating to the superclass, it checks for
 * the server's plugins directory and three runtime configuration directories under the install
 * directory, and registers each one that exists with the undo context for restoration. The install
 * and data directories sit in transient fields only while runWithErrorHandling runs, which is
 * where getBaseDirectory reads them. acceptsMode lets through only the upgrade mode, and a failure
 * to extract a single entry reuses the install processor's message key.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.offline.copybundled.AbstractModeBasedSequentialInstallProcessor;
import com.privavik.pulse.installer.processor.offline.copybundled.SequentialFootprintInstallProcessor;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

@ContextConsumer({ IBaseDirectoryContext.class,
		IDeliveryDataDirContext.class, IUndoInstallContext.class })
public class DeliveryServerExtractBundledUpgradeArtifactsProcessor extends
		AbstractModeBasedSequentialInstallProcessor {

	private transient File installDir;
	private transient File dataDir;

	@Override
	public int getTotalWork() {
		return 100;
	}

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext context) {
		Throwable exception = status.getException();

		// Only entry extraction failures are described; the file becomes {0} and the entry name
		// becomes {1} in the configured pattern.
		if (exception instanceof SequentialFootprintInstallProcessor.EntryExtractionException) {
			SequentialFootprintInstallProcessor.EntryExtractionException ex = (SequentialFootprintInstallProcessor.EntryExtractionException) exception;

			IConfigurationContext configuration = getContextProvider()
					.getContext(IConfigurationContext.class);

			context.setSimpleErrorDescription(MessageFormat.format(
					configuration
							.get(DeliveryServerExtractBundledInstallArtifactsKeys.ERROR_EXTRACT_ENTRY),
					ex.getFile(), ex.getEntryName()));
		}

		// Returns false whether or not a description was set.
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// installDir must be read first, because the restore registrations below build their paths
		// relative to it.
		installDir = getContextProvider().getContext(
				IBaseDirectoryContext.class).getBaseDirectory();
		dataDir = getContextProvider().getContext(
				IDeliveryDataDirContext.class).getDataDir();

		/*
		 * Register the existing server directories with the undo context so
		 * they can be restored if the upgrade is rolled back.
		 */
		addDirectoryToRestore(new File(installDir, "server/plugins"));
		addDirectoryToRestore(new File(installDir,
				"server/configuration/org.eclipse.core.runtime"));
		addDirectoryToRestore(new File(installDir,
				"server/configuration/org.eclipse.equinox.app"));
		addDirectoryToRestore(new File(installDir,
				"server/configuration/org.eclipse.osgi"));
		
		// Clearing the fields in finally keeps getBaseDirectory from returning directories from an
		// earlier run, even when extraction fails.
		try {
			return super.runWithErrorHandling(monitor);
		} finally {
			installDir = null;
			dataDir = null;
		}	
	}

	private void addDirectoryToRestore(File directory) {
		// Paths that are absent are skipped without logging, so an older layout just registers
		// fewer directories.
		if (directory.exists()) {
			Logger.getLogger(DeliveryServerExtractBundledUpgradeArtifactsProcessor.class.getName()).log(Level.INFO, "Detected existing ["+ directory.getAbsolutePath() +"], adding to restore set");
			
			IUndoInstallContext undoInstallCtx = getContextProvider().getContext(IUndoInstallContext.class);
			// Given a NullProgressMonitor, so any work done while registering is not reported on
			// the step's own monitor.
			undoInstallCtx.addDirectoryToRestore(directory, new NullProgressMonitor());
		}
	}
	
	@Override
	protected boolean acceptsMode(String mode) {
		// Every other mode, including install and bundleddb, is rejected.
		if ("upgrade".equals(mode)) {
			return true;
		}

		return false;
	}

	@Override
	protected File getBaseDirectory(String variable) {
		// Unknown variables, or calls made outside a run, give null.
		if ("INSTALLDIR".equals(variable)) {
			return installDir;
		} else if ("DATADIR".equals(variable)) {
			return dataDir;
		}

		return null;
	}

}
