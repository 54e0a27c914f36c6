/*
 * Typed context that collects warnings, each given as an IStatus.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.core.runtime.IStatus;

public interface IInstallerWarningContext extends ITypedContext {
	void addWarning(IStatus status);
}
