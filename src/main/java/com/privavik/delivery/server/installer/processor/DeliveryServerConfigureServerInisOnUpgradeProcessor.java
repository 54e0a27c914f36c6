/*
 * Upgrade-time step that rebuilds config.ini from the newly installed file while carrying forward
 * the previous installation's settings. New paths and service flags are set first, the database
 * config file is replaced with the previous installation's database properties, and any old key
 * the new file still lacks is then copied across. The shared base steps then rewrite the launcher
 * ini and the welcome page, whose links use the host and port read from the old properties.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryExistingServerPropertiesContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonMainFootPrintPathKeys;
import com.privavik.pulse.installer.server.delivery.processor.ConfigureServerConfKeys;
import com.privavik.pulse2.common.util.OSServices;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Processor responsible for installing the ini files for the server.
 */
@ContextConsumer( { IConfigurationContext.class, IBaseDirectoryContext.class, IDeliveryDataDirContext.class, IDeliveryInstallOptionsContext.class,
	IDeliveryExistingServerPropertiesContext.class, IDatabaseConnectionSettingsContext.class })
@ConfigurationConsumer( { CommonMainFootPrintPathKeys.class, ConfigureServerConfKeys.class })
public class DeliveryServerConfigureServerInisOnUpgradeProcessor extends
		DeliveryServerConfigureServerInisBaseProcessor {

	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		errorContext.setSimpleErrorDescription("Unable to configure the INI files for the server upgrade."); //$NON-NLS-1$
		return true;
	}

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// There is no separate server config step here; configureConfigIniFile writes that file
		// itself while setting sdc.configfile.
		configureConfigIniFile();
		configureServerIniFile();
		configureOpenFirstHTML();
		return SequenceResult.createNext();
	}

	private void configureConfigIniFile() throws IOException {
		File configIniFile = getConfigIniFile();
		SortedProperties props = new SortedProperties();
		// The new installation's config.ini is loaded first so its values take precedence over the
		// old ones merged in below.
		props.load(configIniFile);
		
		IDeliveryExistingServerPropertiesContext context = getContextProvider().getContext(
				IDeliveryExistingServerPropertiesContext.class);
		SortedProperties old = context.getExistingProperties();
		
		IDeliveryDataDirContext dataDirContext = getContextProvider().getContext(
				IDeliveryDataDirContext.class);
		File dataDir = dataDirContext.getDataDir();
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(
				IBaseDirectoryContext.class);
		File baseDir = baseDirectoryContext.getBaseDirectory();
		
		props.setProperty("com.privavik.pulse.server.delivery.data.dir", dataDir.getAbsolutePath());
		
		// get the install as service info
		IDeliveryInstallOptionsContext installOptionsContext = getContextProvider().getContext(
				IDeliveryInstallOptionsContext.class);
		Boolean isAsService = installOptionsContext.isInstallAsService();
		// A null option counts as not installing as a service; elevated is added only alongside
		// asService on Windows Vista or later.
		if (isAsService != null && isAsService) {
			props.setProperty("server.installation.asService", "true");
			if (OSServices.isWindowsVistaOrLater()) {
				props.setProperty("server.installation.elevated", "true");
			}
		}
		
		props.setProperty("pulse.control.file", new File(baseDir, ".control").getAbsolutePath());
		File logDir = new File(dataDir, "logs");
		logDir.mkdirs();
		props.setProperty("sdc.logdir", logDir.getCanonicalPath());
		// Calling configureServerConfFile here writes the database config file as a side effect
		// before its path is recorded.
		props.setProperty("sdc.configfile", configureServerConfFile().getAbsolutePath());
		
		// Properties entries are viewed as raw Map.Entry; the casts below require every old key
		// and value to be a String and throw ClassCastException otherwise.
		Set<Map.Entry> existing = (Set<Map.Entry>) (Set) old.entrySet();
		for (Map.Entry entry : existing) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Old values only fill gaps: if the old file has server.hostname and sdc.logdir,
			// hostname is copied when the new file lacks it, while sdc.logdir keeps the value set
			// above.
			if (!props.containsKey(key)) {
				props.setProperty(key, value);
			}
		}
		props.save(configIniFile, "Delivery Center Server");
	}

	// Replaces the per-database config file wholesale with the previous installation's database
	// properties; nothing from the newly installed template is merged in.
	private File configureServerConfFile() throws FileNotFoundException, IOException {

		IDatabaseConnectionSettingsContext settingsContext = getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class);
		File configFile = getServerConfigFile(settingsContext.getDatabaseType());
		if (configFile.exists())
			configFile.delete();
		IDeliveryExistingServerPropertiesContext context = getContextProvider().getContext(
				IDeliveryExistingServerPropertiesContext.class);
		context.getExistingDatabaseProperties().save(configFile, "Delivery Center Server");
		return configFile;
	}

	// Same type-to-file-name mapping as at install; any type not listed leaves the result null.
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
		IDeliveryExistingServerPropertiesContext context = getContextProvider().getContext(
				IDeliveryExistingServerPropertiesContext.class);
		SortedProperties old = context.getExistingProperties();
		String host = old.getProperty("server.hostname"); //$NON-NLS-1$
		// Host and port come from the previous installation's properties; Integer.parseInt throws
		// NumberFormatException if listening.port is missing or not numeric, which fails the whole
		// step.
		int port = Integer.parseInt(old.getProperty("listening.port")); //$NON-NLS-1$
		if (port != 80) {
			host = host + ":"+port;
		}
		return host;
	}
}
