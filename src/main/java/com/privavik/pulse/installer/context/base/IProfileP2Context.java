/*
 * Typed context that returns an Equinox p2 IProfile and accepts an alternate executable as a
 * string.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.equinox.p2.engine.IProfile;

public interface IProfileP2Context extends ITypedContext {
	IProfile getProfile();

	void setAlternateExecutable(String executable);
}
