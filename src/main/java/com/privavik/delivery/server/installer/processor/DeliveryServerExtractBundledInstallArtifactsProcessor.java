/*
 * Extracts bundled artifacts for a fresh install. runWithErrorHandling fills three transient
 * fields from the installer contexts (install directory, data directory, and whether the bundled
 * database engine was chosen), queues new or empty directories for deletion on undo, then
 * delegates to the superclass. The acceptsMode and getBaseDirectory overrides read those fields,
 * so they only see set values while that call is running. A failure to extract a single entry is
 * turned into a readable message.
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
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer({ IBaseDirectoryContext.class, IDeliveryDataDirContext.class,
		IDatabaseEngineOptionContext.class, IUndoInstallContext.class })
public class DeliveryServerExtractBundledInstallArtifactsProcessor extends
		AbstractModeBasedSequentialInstallProcessor {

	private transient File installDir;
	private transient File dataDir;
	// True only when the engine option is BUNDLED; it decides whether the bundleddb mode is
	// accepted.
	private transient boolean bundled;

	@Override
	public int getTotalWork() {
		return 100;
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		Throwable exception = status.getException();

		// Only entry extraction failures get a custom description; any other error leaves the
		// context as it was.
		if (exception instanceof SequentialFootprintInstallProcessor.EntryExtractionException) {		
			
			SequentialFootprintInstallProcessor.EntryExtractionException ex = (SequentialFootprintInstallProcessor.EntryExtractionException)exception;
									
			IConfigurationContext configuration = getContextProvider()
					.getContext(IConfigurationContext.class);
			
			// The configured pattern receives the failing file as {0} and the entry name as {1}.
			context.setSimpleErrorDescription(
					MessageFormat.format(
							configuration.get(DeliveryServerExtractBundledInstallArtifactsKeys.ERROR_EXTRACT_ENTRY),
							ex.getFile(),
							ex.getEntryName()));			
		}
		
		// Returns false in every case, including after a description has been set.
		return false;
	}
	
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		installDir = getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory();
		dataDir = getContextProvider().getContext(IDeliveryDataDirContext.class).getDataDir();
		
		IDatabaseEngineOptionContext ctx = getContextProvider().getContext(IDatabaseEngineOptionContext.class);
		DatabaseEngine engine = ctx.getEngineOption();
		bundled = engine == DatabaseEngine.BUNDLED;
		
		IUndoInstallContext undoInstallCtx = getContextProvider().getContext(IUndoInstallContext.class);
		
		// A directory that already held files is not queued, so undoing the install doesn't delete
		// contents that were there before.
		if(isMissingOrEmpty(installDir)) {
			undoInstallCtx.addFileToDelete(installDir);
		}
		
		if(isMissingOrEmpty(dataDir)) {
			undoInstallCtx.addFileToDelete(dataDir);
		}
				
		// The fields are reset in finally, so a later call never sees stale directories or a stale
		// bundled flag, even when extraction throws.
		try {
			return super.runWithErrorHandling(monitor);
		} finally {
			installDir = null;
			dataDir = null;
			bundled = false;
		}
	}
	
	private boolean isMissingOrEmpty(File destination) {
		// A path that doesn't exist and a path that is a plain file both count as missing.
		if (!destination.isDirectory()) {
			return true;
		}
		
		// listFiles returns null on an I/O error, and that case is treated the same as an empty
		// directory.
		File[] contents = destination.listFiles();
		
		// Can not restore directory contents if it has been created here
		if (contents == null || contents.length == 0) {
			return true;
		}
		
		return false;
	}

	@Override
	protected boolean acceptsMode(String mode) {
	    // install is always accepted; bundleddb passes only when the bundled engine was chosen, so
	    // with any other engine bundleddb is rejected.
	    if ("install".equals(mode) 
	    	|| ("bundleddb".equals(mode) && bundled)) {
	    	return true;
	    }
	    
	    return false;
	}

	@Override
	protected File getBaseDirectory(String variable) {
		// Any variable other than INSTALLDIR or DATADIR, or a call made outside a run, gives null.
		if ("INSTALLDIR".equals(variable)) {
			return installDir;	
		} else if ("DATADIR".equals(variable)) {
			return dataDir;	
		} 
		
		return null;
	}
	
}
