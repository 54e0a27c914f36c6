/*
 * Reads an existing server installation's settings before an upgrade and publishes them into the
 * installer contexts. It loads server/configuration/config.ini under the base directory and fills
 * the data directory, service flag, hostname and listening port from it. When config.ini names an
 * sdc.configfile, it also loads that second file to fill the database URL, host, port, schema,
 * credentials, type and engine option. Both property sets are kept in the
 * existing-server-properties context for later steps, and config.ini is registered for restore
 * with the undo context before it is read.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryExistingServerPropertiesContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.URIUtil;

@ContextConsumer(IBaseDirectoryContext.class)
@ContextProvider({ IDeliveryDataDirContext.class, IDeliveryInstallOptionsContext.class,
        IDeliveryExistingServerPropertiesContext.class, IUndoInstallContext.class, IPulseServerSettingsContext.class,
        IDatabaseConnectionSettingsContext.class })
public class DeliveryServerReadPreUpgradeValuesProcessor extends ProcessorWithFatalErrorHandling {

    // Returns false for every status, so this processor adds no specific error description.
    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor progressMonitor) throws Exception {
        IBaseDirectoryContext baseDirContext = getContextProvider().getContext(IBaseDirectoryContext.class);
        File baseDir = baseDirContext.getBaseDirectory();

        // read the existing server configuration
        File configFile = new File(baseDir, "server/configuration/config.ini");
        // Registering config.ini with the undo context before loading it lets a rollback put the
        // pre-upgrade file back; a missing file is not registered.
        IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
        if (configFile.exists()) {
            undoContext.addFileToRestore(configFile);
        }
        SortedProperties configIni = new SortedProperties();
        configIni.load(configFile);

        // get data dir
        IDeliveryDataDirContext dataDirContext = getContextProvider().getContext(IDeliveryDataDirContext.class);
        // A missing data.dir property reaches new File(null), which throws NullPointerException
        // and ends the step.
        dataDirContext.setDataDir(new File(configIni.getProperty("com.privavik.pulse.server.delivery.data.dir")));

        IDeliveryInstallOptionsContext installOptions = getContextProvider()
                .getContext(IDeliveryInstallOptionsContext.class);
        // Only the exact, case-sensitive value "true" turns on the service option; a missing or
        // different value leaves it false.
        installOptions.setInstallAsService("true".equals(configIni.getProperty("server.installation.asService")));

        IPulseServerSettingsContext serverSettingsContext = getContextProvider()
                .getContext(IPulseServerSettingsContext.class);
        serverSettingsContext.setHostname(configIni.getProperty("server.hostname"));
        // A missing or non-numeric listening.port makes parseInt throw NumberFormatException.
        serverSettingsContext.setPort(Integer.parseInt(configIni.getProperty("listening.port")));

        IDatabaseConnectionSettingsContext databaseSettings = getContextProvider()
                .getContext(IDatabaseConnectionSettingsContext.class);

        // read previous database property settings
        String sdcConfigFileName = configIni.getProperty("sdc.configfile");
        // Without sdc.configfile no database context is touched and no existing database
        // properties are stored.
        if (sdcConfigFileName != null) {
            File sdcConfigFile = new File(sdcConfigFileName);
            SortedProperties sdcConfigIni = new SortedProperties();
            sdcConfigIni.load(sdcConfigFile);
            String connectionUrl = sdcConfigIni.getProperty("pulse.jdbc.url");
            String user = sdcConfigIni.getProperty("pulse.jdbc.user");
            String password = sdcConfigIni.getProperty("pulse.jdbc.password");
            String databaseType = sdcConfigIni.getProperty("pulse.jdbc.target.database");
            if (connectionUrl != null) {
                // the part after "jdbc:" holds the host, the port and, as its path, the schema; an
                // Oracle URL has none of them
                URI uri = URIUtil.fromString(connectionUrl.substring(5));
                databaseSettings.setConnectionURL(connectionUrl);
                databaseSettings.setHostname(uri.getHost());
                databaseSettings.setPort(Integer.valueOf(uri.getPort()).toString());
                String schema = uri.getPath();
                // The path keeps its leading slash, so "/pulse" yields schema "pulse", while an
                // empty path or just "/" leaves the schema unset.
                if (schema != null && schema.length() > 1) {
                    databaseSettings.setSchemaName(schema.substring(1));
                }
            }
            // User name and password are copied only as a pair; if either is absent, neither is
            // set.
            if (user != null && password != null) {
                databaseSettings.setUserName(user);
                databaseSettings.setPassword(password);
            }
            // Derby is the default when no type is given or when the value matches none of the
            // names below.
            DatabaseType dbType = DatabaseType.DERBY;
            if (databaseType != null) {
                // Matching is a case-insensitive prefix test on the enum name, so a value such as
                // "postgresql9" selects POSTGRESQL.
                if (databaseType.toUpperCase().startsWith(DatabaseType.MYSQL.name().toUpperCase())) {
                    dbType = DatabaseType.MYSQL;
                } else if (databaseType.toUpperCase().startsWith(DatabaseType.POSTGRESQL.name().toUpperCase())) {
                    dbType = DatabaseType.POSTGRESQL;
                } else if (databaseType.toUpperCase().startsWith(DatabaseType.ORACLE.name().toUpperCase())) {

                    dbType = DatabaseType.ORACLE;
                }
            }
            databaseSettings.setDatabaseType(dbType);
            // Derby maps to the bundled engine, and every other type maps to an installed one.
            getContextProvider().getContext(IDatabaseEngineOptionContext.class).setEngineOption(dbType == DatabaseType.DERBY ? DatabaseEngine.BUNDLED : DatabaseEngine.INSTALLED);
            IDeliveryExistingServerPropertiesContext existingServerPropertiesContext = getContextProvider()
                    .getContext(IDeliveryExistingServerPropertiesContext.class);
            existingServerPropertiesContext.setExistingDatabaseProperties(sdcConfigIni);
        }
        IDeliveryExistingServerPropertiesContext existingServerPropertiesContext = getContextProvider()
                .getContext(IDeliveryExistingServerPropertiesContext.class);
        // config.ini is stored whether or not a database file was read.
        existingServerPropertiesContext.setExistingProperties(configIni);

        return SequenceResult.createNext();
    }
}
