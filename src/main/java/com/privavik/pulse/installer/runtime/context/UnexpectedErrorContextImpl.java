/*
 * Gathers fatal error information: a short description kept in the inherited context data, which
 * the error page formats into its message, and a list of error statuses in arrival order.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UnexpectedErrorContextImpl extends TypedContext implements IUnexpectedErrorContext {

	private final List<IStatus> errors = new ArrayList<IStatus>();

	@Override
	public String getSimpleErrorDescription() {
		return (String) data.getData("description");
	}

	@Override
	public void setSimpleErrorDescription(String description) {
		data.setData("description", description);
	}

	@Override
	public synchronized void addError(IStatus status) {
		errors.add(status);
	}

	public synchronized List<IStatus> getErrors() {
		// A copy, so the list cannot be changed through it.
		return new ArrayList<IStatus>(errors);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
