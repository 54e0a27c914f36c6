/*
 * Supplies the Galileo Classic settings to the shared OneInstall build, reading each value from
 * BuildOneinstallGalileoClassicKeys while the base class runs the CLI and publishes its output.
 * The definition file named by FILE_NAME is both the build input and the only configuration file
 * reported. The site archive is named from the short name and the public version.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import java.io.File;

/**
 * Register the Pulse Web resources for the Galileo Classic installers
 */
@ConfigurationConsumer({ BuildOneinstallGalileoClassicKeys.class })
public class BuildOneInstallGalileoClassicProcessor extends AbstractOneInstallBuildProcessor {

	public BuildOneInstallGalileoClassicProcessor() {
		super();
	}


	// This is a fixed progress total and is not tied to the number of files the build outputs.
	@Override
	public int getTotalWork() {
		return 23000;
	}

	@Override
	protected File getInstallerDefinitionFile() {
		return getConfigurationFile(getContextProvider()
				.getContext(IConfigurationContext.class).get(BuildOneinstallGalileoClassicKeys.FILE_NAME));
	}

	@Override
	protected String getInstallerShortName() {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallGalileoClassicKeys.SHORT_NAME);
	}

	@Override
	protected String getInstallerPublicVersion() {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallGalileoClassicKeys.PUBLIC_VERSION);
	}

	@Override
	protected IntegerKey getTimeOut() {
		return BuildOneinstallGalileoClassicKeys.TIME_OUT;
	}
	
	// The file argument is ignored. Only one configuration file is listed, so one configured
	// description and one configured title are enough.
	@Override
	protected String getConfigurationDescription(File file) {			
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallGalileoClassicKeys.FILE_DESCRIPTION);
	}
	
	@Override
	protected String getConfigurationFileTitle(File file) {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallGalileoClassicKeys.FILE_TITLE);
	}
	
	// Calls getInstallerDefinitionFile again rather than caching the result, so FILE_NAME is
	// re-read on each call.
	@Override
	protected File[] getConfigurationFiles() {
		return new File[] { getInstallerDefinitionFile() };
	}

	@Override
	protected String getOperationName() {
		// The operation name is a literal, whereas the progress message comes from a configured
		// key.
		return "Build OneInstall Galileo Installers";
	}

	@Override
	protected TextKey getDetailMessageKey() {
		return BuildOneinstallGalileoClassicKeys.PROGRESS_MESSAGE;
	}

}
