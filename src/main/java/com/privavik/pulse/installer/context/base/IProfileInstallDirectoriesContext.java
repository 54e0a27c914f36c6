/*
 * Typed context that returns a profile directory as a File.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IProfileInstallDirectoriesContext extends ITypedContext {
	File getProfileDirectory();
}
