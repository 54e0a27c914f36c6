/*
 * Base class for typed contexts. init rejects null data with TypedContextInitException; otherwise
 * it stores the data and the provider for subclasses. Subclasses may use both fields only after
 * init has succeeded.
 */
package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.exception.TypedContextInitException;

public abstract class TypedContext implements ITypedContext {

	protected IInstallerContextData data;

	// The run's contexts, for implementations that read others.
	protected IScopedContextProvider provider;

	@Override
	public void init(IScopedContextProvider scopedProvider, IInstallerContextData data) throws TypedContextInitException {
		if (data == null) {
			throw new TypedContextInitException("No context data for " + getClass().getName());
		}
		this.data = data;
		provider = scopedProvider;
	}
}
