/*
 * Install-time step that writes the database connection settings into the configuration file
 * chosen by database type, then records that file's path, the data and log directories, the
 * service flags, and the listening host and port in config.ini. After that the shared base steps
 * rewrite the launcher ini and the welcome page. The order in runWithErrorHandling matters because
 * config.ini stores the absolute path returned by the server config step. Host and port come from
 * the server settings context, with port 80 left out of the link authority.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonMainFootPrintPathKeys;
import com.privavik.pulse.installer.server.delivery.processor.ConfigureServerConfKeys;
import com.privavik.pulse2.common.util.OSServices;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Processor responsible for installing the ini files for the server.
 */
@ContextConsumer( { IConfigurationContext.class, IBaseDirectoryContext.class, IDatabaseConnectionSettingsContext.class,
	IDeliveryDataDirContext.class, IDatabaseEngineOptionContext.class, IDeliveryInstallOptionsContext.class, IPulseServerSettingsContext.class})
@ConfigurationConsumer( { CommonMainFootPrintPathKeys.class, ConfigureServerConfKeys.class })
public class DeliveryServerConfigureServerInisOnInstallProcessor extends
		DeliveryServerConfigureServerInisBaseProcessor {

	// Supplies one fixed description for any failure in this processor's run, whatever the status
	// holds.
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		errorContext.setSimpleErrorDescription("Unable to configure the INI files for the server installation."); //$NON-NLS-1$
		return true;
	}

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Runs first because its returned file path is written into config.ini as sdc.configfile.
		File serverConfigFile = configureServerConfFile();
		configureConfigIniFile(serverConfigFile);
		configureServerIniFile();
		configureOpenFirstHTML();
		return SequenceResult.createNext();
	}

	// Loads the existing config.ini and sets keys over it, so keys this method does not touch keep
	// their current values when the file is saved.
	private void configureConfigIniFile(File serverConfigFile) throws IOException {
		File configIniFile = getConfigIniFile();
		SortedProperties props = new SortedProperties();
		props.load(configIniFile);
		IDeliveryDataDirContext dataDirContext = getContextProvider().getContext(
				IDeliveryDataDirContext.class);
		File dataDir = dataDirContext.getDataDir();
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(
				IBaseDirectoryContext.class);
		File baseDir = baseDirectoryContext.getBaseDirectory();
		
		props.setProperty("com.privavik.pulse.server.delivery.data.dir", dataDir.getAbsolutePath());
		IDatabaseEngineOptionContext databaseEngineOptionContext = getContextProvider()
				.getContext(IDatabaseEngineOptionContext.class);
		// The embedded-db flag is set only for the BUNDLED engine; for other engines whatever
		// value the file already holds is kept.
		if (databaseEngineOptionContext.getEngineOption() == DatabaseEngine.BUNDLED) {
			props.setProperty("com.privavik.pulse.server.delivery.use.embedded.db", "true");
		}
		
		IDeliveryInstallOptionsContext installOptionsContext = getContextProvider().getContext(
				IDeliveryInstallOptionsContext.class);
		// The option is a Boolean that may be null, and null counts as not installing as a
		// service.
		Boolean isAsService = installOptionsContext.isInstallAsService();
		if (isAsService != null && isAsService) {
			props.setProperty("server.installation.asService", "true");
			// The elevated flag is added only when installing as a service and only on Windows
			// Vista or later.
			if (OSServices.isWindowsVistaOrLater()) {
				props.setProperty("server.installation.elevated", "true");
			}
		}
		props.setProperty("sdc.configfile", serverConfigFile.getAbsolutePath());
		props.setProperty("pulse.control.file", new File(baseDir, ".control").getAbsolutePath());
		IPulseServerSettingsContext pulseServerSettingsContext = getContextProvider()
				.getContext(IPulseServerSettingsContext.class);
		props.setProperty("server.hostname", pulseServerSettingsContext.getHostname());
		// The port is stored as its decimal text, e.g. 8080 becomes "8080".
		props.setProperty("listening.port", String.valueOf(pulseServerSettingsContext.getPort()));
		File logDir = new File(dataDir, "logs");
		// The logs directory and its parents are created before its canonical path is recorded.
		logDir.mkdirs();
		props.setProperty("sdc.logdir", logDir.getCanonicalPath());

		props.save(configIniFile, "Delivery Center Server");
	}

	// Loads the per-database template config file and overwrites the JDBC url, password and user
	// only where the settings context supplies a non-null value; a null setting leaves the
	// template's value in place. The same file is saved back and returned.
	private File configureServerConfFile() throws FileNotFoundException, IOException {
		SortedProperties props = new SortedProperties();
		IDatabaseConnectionSettingsContext dbSettings = getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class);
		File configFile = getServerConfigFile(dbSettings.getDatabaseType());
		props.load(configFile);
		if (dbSettings.getConnectionURL() != null) {
			props.setProperty("pulse.jdbc.url", dbSettings.getConnectionURL());
		}
		if (dbSettings.getPassword() != null) {
			props.setProperty("pulse.jdbc.password", dbSettings.getPassword());
		}
		if (dbSettings.getUserName() != null) {
			props.setProperty("pulse.jdbc.user", dbSettings.getUserName());
		}
		props.save(configFile, "Delivery Center Server");
		return configFile;
	}

	// Maps each database type to a file name held in the configuration context; MYSQL uses the
	// default-name key, and any type not listed leaves the result null.
	private File getServerConfigFile(DatabaseType databaseType) {
		File configDir = getConfigurationDirectory();
		File config = null;
		switch (databaseType) {
		case MYSQL:
			config = new File(configDir, getContextProvider().getContext(IConfigurationContext.class).get(ConfigureServerConfKeys.DEFAULT_CONFIG_FILE_NAME));
			break;
		case ORACLE:
			config = new File(configDir, getContextProvider().getContext(IConfigurationContext.class).get(ConfigureServerConfKeys.ORACLE_CONFIG_FILE_NAME));
			break;
		case POSTGRESQL: 
			config = new File(configDir, getContextProvider().getContext(IConfigurationContext.class).get(ConfigureServerConfKeys.POSTGRES_CONFIG_FILE_NAME));
			break;
		case DERBY: 
			config = new File(configDir, getContextProvider().getContext(IConfigurationContext.class).get(ConfigureServerConfKeys.DERBY_CONFIG_FILE_NAME));
			break;
		default: break;
		}
		return config;
	}

	@Override
	protected String getServerHostAndPort() {
		IPulseServerSettingsContext pulseServerSettings = getContextProvider()
			.getContext(IPulseServerSettingsContext.class);
		String host = pulseServerSettings.getHostname(); 
		int port = pulseServerSettings.getPort();
		// Port 80 is omitted, so host "h" with port 80 yields "h" and with port 8080 yields
		// "h:8080".
		if (port != 80) {
			host = host + ":"+port;
		}
		return host;
	}
}
