/*
 * Exposes the installer model instance given at construction, for steps that need its name or
 * other model data; it never changes and always validates.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.model.MInstallerInstance;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InstallerInstanceContextImpl extends TypedContext implements IInstallerInstanceContext {

	private final MInstallerInstance instance;

	public InstallerInstanceContextImpl(MInstallerInstance instance) {
		this.instance = instance;
	}

	@Override
	public MInstallerInstance getInstallerInstance() {
		return instance;
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
