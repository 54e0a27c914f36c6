/*
 * Contract of a typed context: init hands it the provider and its data, and validate reports its
 * state.
 */
package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.exception.TypedContextInitException;

import org.eclipse.core.runtime.IStatus;

public interface ITypedContext {

	void init(IScopedContextProvider scopedProvider, IInstallerContextData data) throws TypedContextInitException;

	IStatus validate();
}
