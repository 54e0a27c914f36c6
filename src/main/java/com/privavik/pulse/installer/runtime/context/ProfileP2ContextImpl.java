/*
 * Describes the installed profile as a SimpleProfile built from the installer instance's name and
 * the chosen base directory, and serves that directory as the profile's install folder. Nothing is
 * cached: both values are read from their contexts on every call.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse2.client.common.provisioning.blueprint.SimpleProfile;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The installed profile: its install folder is the chosen base directory.
 */
public class ProfileP2ContextImpl extends TypedContext implements IProfileP2Context, IProfileInstallDirectoriesContext {


	@Override
	public IProfile getProfile() {
		File directory = getProfileDirectory();
		if (directory == null) {
			// Without a base directory there is no profile yet, which the blueprint context turns
			// into a null blueprint.
			return null;
		}
		return new SimpleProfile(provider.getContext(IInstallerInstanceContext.class).getInstallerInstance().getName(), directory);
	}

	@Override
	public void setAlternateExecutable(String executable) {
		data.setData("alternate.executable", executable);
	}

	@Override
	public File getProfileDirectory() {
		return provider.getContext(IBaseDirectoryContext.class).getBaseDirectory();
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
