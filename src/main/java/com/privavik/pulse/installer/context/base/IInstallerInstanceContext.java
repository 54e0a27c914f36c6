/*
 * Typed context that returns the MInstallerInstance, with its name, internal version and profile.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import com.privavik.pulse.installer.model.MInstallerInstance;

public interface IInstallerInstanceContext extends ITypedContext {
	MInstallerInstance getInstallerInstance();
}
