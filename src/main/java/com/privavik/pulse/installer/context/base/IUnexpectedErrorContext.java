/*
 * Typed context with a settable short error description; it also collects error statuses through
 * addError.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.core.runtime.IStatus;

public interface IUnexpectedErrorContext extends ITypedContext {
	String getSimpleErrorDescription();

	void setSimpleErrorDescription(String description);

	void addError(IStatus status);
}
