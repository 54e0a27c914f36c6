/*
 * Collects non-fatal problems of the run: each warning is written to the install log at WARNING
 * level as it arrives and kept in arrival order.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.log.InstallLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InstallerWarningContextImpl extends TypedContext implements IInstallerWarningContext {

	private final List<IStatus> warnings = new ArrayList<IStatus>();

	@Override
	public synchronized void addWarning(IStatus status) {
		InstallLog.install().log(Level.WARNING, status.getMessage(), status.getException());
		warnings.add(status);
	}

	public synchronized List<IStatus> getWarnings() {
		// A copy, so the caller cannot change the recorded list.
		return new ArrayList<IStatus>(warnings);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
