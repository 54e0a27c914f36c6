/*
 * Undo action that runs under a progress monitor and returns a status, can clean up, and estimates
 * its work.
 */
package com.privavik.pulse.installer.context.base;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IUndoRunnable {

	IStatus run(IProgressMonitor monitor);

	void cleanup(IProgressMonitor monitor);

	int getWorkEstimate();
}
