/*
 * Typed context that records undo work: files to delete, files and directories to restore, and
 * extra IUndoRunnable actions. checkpoint returns an IUndoCheckpoint, and registering a directory
 * takes a progress monitor.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IUndoInstallContext extends ITypedContext {
	IUndoCheckpoint checkpoint();

	void addFileToDelete(File file);

	void addFileToRestore(File file);

	void addDirectoryToRestore(File directory, IProgressMonitor monitor);

	void addUndoRunnable(IUndoRunnable runnable);
}
