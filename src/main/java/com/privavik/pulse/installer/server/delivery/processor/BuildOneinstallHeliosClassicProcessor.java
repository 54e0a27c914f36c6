/*
 * Supplies the Helios-specific settings for a OneInstall installer build by extending
 * AbstractOneInstallBuildProcessor. Each override either reads a value from the configuration
 * context under a BuildOneinstallHeliosClassicKeys key or returns the key itself. The context is
 * looked up again on every call, so each value reflects the configuration current at that moment.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import java.io.File;

/**
 * Declares the key set this processor reads, so the key interface and this class have to change
 * together.
 */
@ConfigurationConsumer(
        {
                BuildOneinstallHeliosClassicKeys.class
        })
/**
 * processor for building OneInstall Helios installers
 *
 */
public class BuildOneinstallHeliosClassicProcessor extends
        AbstractOneInstallBuildProcessor {

    @Override
    public int getTotalWork() {
        return 25500;
    }

    @Override
    protected File getInstallerDefinitionFile() {
        IConfigurationContext configContext = getContextProvider().getContext(
                IConfigurationContext.class);
        // getConfigurationFile, which is inherited, turns the configured file name into a File.
        return getConfigurationFile(configContext.get(BuildOneinstallHeliosClassicKeys.FILE_NAME));
    }

    @Override
    protected String getInstallerShortName() {
        IConfigurationContext configContext = getContextProvider().getContext(
                IConfigurationContext.class);
        return configContext.get(BuildOneinstallHeliosClassicKeys.SHORT_NAME);
    }

    @Override
    protected String getInstallerPublicVersion() {
        IConfigurationContext configContext = getContextProvider().getContext(
                IConfigurationContext.class);
        return configContext.get(BuildOneinstallHeliosClassicKeys.PUBLIC_VERSION);
    }

    // Returns the key rather than its value, which leaves the timeout lookup to the caller.
    @Override
    protected IntegerKey getTimeOut() {
        return BuildOneinstallHeliosClassicKeys.TIME_OUT;
    }


    @Override
    protected String getConfigurationDescription(File configFile) {
        IConfigurationContext configContext = getContextProvider().getContext(
                IConfigurationContext.class);
        return configContext.get(BuildOneinstallHeliosClassicKeys.FILE_DESCRIPTION);
    }

    @Override
    protected String getConfigurationFileTitle(File configFile) {
        IConfigurationContext configContext = getContextProvider().getContext(
                IConfigurationContext.class);
        return configContext.get(BuildOneinstallHeliosClassicKeys.FILE_TITLE);
    }

    @Override
    protected File[] getConfigurationFiles() {
        // This is a one-element array, so the installer definition file is the only configuration
        // file reported.
        return new File[]
                {
                        getInstallerDefinitionFile()
                };
    }

    @Override
    protected String getOperationName() {
        return "Build OneInstall Helios Installers";
    }

    @Override
    protected TextKey getDetailMessageKey() {
        return BuildOneinstallHeliosClassicKeys.PROGRESS_MESSAGE;
    }
}
