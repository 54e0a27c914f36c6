package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.offline.perform.LaunchProfileProcessor;
import com.privavik.pulse.installer.server.delivery.common.ExecutableNameService;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Reuses the profile launch sequence to run the server executable with --stop.
 */
@ContextConsumer(IConfigurationContext.class)
@ConfigurationConsumer({
		LaunchPulseServerKeys.class,
		CommonMainFootPrintPathKeys.class
		})
public class StopServerProcessor extends LaunchProfileProcessor {

	/**
	 * Retrieve the executable filename by profile.
	 * 
	 * @param profile
	 *            the configured profile
	 * @param progress
	 *            the progress monitor
	 * @return the executable filename
	 */
	protected String getExecutableFilename(IProfile profile,
			SubMonitor progress) {
		// The name comes from configuration via EXECUTABLE_FILENAME. The profile and progress
		// arguments are not used.
		return ExecutableNameService.getExecutableFilename(
				getContextProvider()
						.getContext(IConfigurationContext.class),
				LaunchPulseServerKeys.EXECUTABLE_FILENAME);
	}

	@Override
	protected void addExtraCommandLineArguments(List<String> command) {
		// execute pulse server executable file with '--stop' option to stop the
		// server
		command.add("--stop"); //$NON-NLS-1$
	}

	// Launches only when a profile with an install folder exists and the executable is present
	// under the main directory. Otherwise it moves on without running anything.
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		try {
			IProfileP2Context profileP2Context = getContextProvider()
					.getContext(IProfileP2Context.class);
			IProfile profile = profileP2Context.getProfile();
			if (profile != null && profile.getProperty(IProfile.PROP_INSTALL_FOLDER) != null) {
				String executableFilename = getExecutableFilename(profile,
						progress);
				File executableFile = getExecutableFile(
						profile.getProperty(IProfile.PROP_INSTALL_FOLDER),
						executableFilename);
				if (executableFile != null && executableFile.exists()) {
					// Passes the original monitor rather than progress, so the superclass sizes
					// its own work.
					return super.runWithErrorHandling(monitor);
				}
			}
			return SequenceResult.createNext();
		} finally {
			// Reports the single tick whichever branch returned or threw.
			progress.worked(1);
			progress.done();
		}
	}

	/**
	 * Retrieve the executable file by provided installFolder and
	 * executableFilename.
	 * 
	 * @param installFolder
	 *            the install folder
	 * @param executableFilename
	 *            the filename of the executable
	 * @return the executable file
	 */
	protected File getExecutableFile(String installFolder,
			String executableFilename) {
		String mainPathName = getContextProvider().getContext(
				IConfigurationContext.class).get(
				CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
		File mainPath;

		// The path is <installFolder>/<main directory name>/<executableFilename>.
		mainPath = new File(installFolder, mainPathName);
		return new File(mainPath, executableFilename);
	}

	// Blocks until the stop process exits, polling every 250 ms. exitValue throws
	// IllegalThreadStateException while the process is still running. An interrupt ends the wait
	// early.
	protected void handleProcess(IProcessSpawn spawn) {
		// wait for the process completes its execution.
		while (true) {
			try {
				spawn.exitValue();
				break;
			} catch (IllegalThreadStateException e) {
				try {
					// process is still running
					Thread.sleep(250);
				} catch (InterruptedException e1) {
					// interrupted, stop waiting and keep the interrupt for the caller
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
}
