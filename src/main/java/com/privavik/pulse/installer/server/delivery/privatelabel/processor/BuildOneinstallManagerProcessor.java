/*
 * Supplies the manager-specific settings to the shared OneInstall build, reading each value from
 * BuildOneinstallManagerKeys in the configuration context while the base class runs the CLI and
 * publishes the output. The definition file named by FILE_NAME is both the build input and the
 * only configuration file reported.
 */
package com.privavik.pulse.installer.server.delivery.privatelabel.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.server.delivery.processor.AbstractOneInstallBuildProcessor;

import java.io.File;

@ConfigurationConsumer({ BuildOneinstallManagerKeys.class })
public class BuildOneinstallManagerProcessor extends AbstractOneInstallBuildProcessor {

	public BuildOneinstallManagerProcessor() {
		super();
	}


	// This is a fixed work total for progress reporting and does not depend on how many files the
	// build produces.
	@Override
	public int getTotalWork() {
		return 17500;
	}

	@Override
	protected File getInstallerDefinitionFile() {
		return getConfigurationFile(getContextProvider()
				.getContext(IConfigurationContext.class).get(BuildOneinstallManagerKeys.FILE_NAME));
	}

	@Override
	protected String getInstallerShortName() {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallManagerKeys.SHORT_NAME);
	}

	@Override
	protected String getInstallerPublicVersion() {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallManagerKeys.PUBLIC_VERSION);
	}

	@Override
	protected IntegerKey getTimeOut() {
		return BuildOneinstallManagerKeys.TIME_OUT;
	}

	// The file argument is ignored. Because getConfigurationFiles returns a single file, one
	// configured description and one configured title cover it.
	@Override
	protected String getConfigurationDescription(File file) {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallManagerKeys.FILE_DESCRIPTION);
	}

	@Override
	protected String getConfigurationFileTitle(File file) {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(BuildOneinstallManagerKeys.FILE_TITLE);
	}

	// Returns the same file that getInstallerDefinitionFile resolves, so FILE_NAME is read again
	// on each call instead of being cached.
	@Override
	protected File[] getConfigurationFiles() {
		return new File[] { getInstallerDefinitionFile() };
	}

	@Override
	protected String getOperationName() {
		return "Build OneInstall Manager installers";
	}

	@Override
	protected TextKey getDetailMessageKey() {
		return BuildOneinstallManagerKeys.PROGRESS_MESSAGE;
	}	
}
