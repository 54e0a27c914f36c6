/*
 * Keeps the chosen installation directory in the inherited context data under base.directory; it
 * reads as null until a step sets it.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BaseDirectoryContextImpl extends TypedContext implements IBaseDirectoryContext {

	@Override
	public File getBaseDirectory() {
		return (File) data.getData("base.directory");
	}

	@Override
	public void setBaseDirectory(File directory) {
		// The profile context reads this on each call, so setting it also moves the profile
		// directory.
		data.setData("base.directory", directory);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
