/*
 * Starts the installed product. It takes the install folder from the p2 profile and derives the
 * launcher name from the profile's launcher configuration file. It checks that the executable
 * exists and spawns it with the executable's folder as working directory. Subclasses can change
 * the name or path, append arguments and act on the spawned process. Any failure, including a
 * missing profile or launcher, becomes a fatal error through the base class.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({ IProfileP2Context.class, IConfigurationContext.class })
public class LaunchProfileProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Three units: naming the executable, spawning it, then handling the process.
		SubMonitor progress = SubMonitor.convert(monitor, 3);
		IProfile profile = getContextProvider().getContext(IProfileP2Context.class).getProfile();
		String installFolder = profile == null ? null : profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (installFolder == null) {
			throw new IllegalStateException("No installed profile to launch");
		}
		// Only the name lookup gets a split monitor; the other two units are marked with worked.
		File executable = getExecutableFile(installFolder, getExecutableFilename(profile, progress.split(1)));
		if (!executable.isFile()) {
			throw new FileNotFoundException(executable.getPath());
		}
		List<String> command = new ArrayList<String>();
		// The executable's absolute path comes first, ahead of any extra arguments.
		command.add(executable.getAbsolutePath());
		addExtraCommandLineArguments(command);
		InstallLog.io().info("Launching " + command);
		IProcessSpawn process = PlatformServices.getInstance().exec(executable.getParentFile(), command);
		progress.worked(1);
		handleProcess(process);
		progress.worked(1);
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		return false;
	}

	protected String getExecutableFilename(IProfile profile, SubMonitor progress) {
		String launcherIni = profile.getProperty(IProfile.PROP_LAUNCHER_CONFIGURATION);
		if (launcherIni == null) {
			throw new IllegalStateException("Profile " + profile.getProfileId() + " names no launcher");
		}
		// The launcher's .ini name gives the executable: /opt/app/tool.ini becomes tool, or
		// tool.exe on Windows. Only a trailing .ini is removed.
		String name = new File(launcherIni).getName().replaceFirst("\\.ini$", "");
		return Platform.OS_WIN32.equals(Platform.getOS()) ? name + ".exe" : name;
	}

	protected File getExecutableFile(String installFolder, String executableFilename) {
		return new File(installFolder, executableFilename);
	}

	// Empty by default, so the step returns as soon as the process is spawned.
	protected void handleProcess(IProcessSpawn process) {
	}

	// Empty by default; an override appends its arguments after the executable path.
	protected void addExtraCommandLineArguments(List<String> args) {
	}
}
