/*
 * Opens a JDBC connection from the database connection settings and stores it in
 * IDatabaseConnectionContext. For MySQL and PostgreSQL with no schema name set, it then checks for
 * the schema by reconnecting with the configured schema name in the URL and records the outcome in
 * ISchemaExistanceContext. A connection failure is written into the settings context and becomes a
 * jump to settings-misconfiguration, while null settings escape as an exception. A bundled engine
 * whose type is not PostgreSQL skips all of this.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;
import com.privavik.pulse.installer.server.delivery.internal.Activator;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Processor which verifies that connection to the remote database server can be made successfully.
 */
@ContextProvider(
        {
                // Later processors read the open connection and the schema-existence flag from
                // these two contexts.
                IDatabaseConnectionContext.class,
                ISchemaExistanceContext.class
        })
@ContextConsumer(
        {
                IConfigurationContext.class,
                IDatabaseConnectionSettingsContext.class,
                IUndoInstallContext.class,
                IDatabaseEngineOptionContext.class
        })
@ConfigurationConsumer(
        {
                CheckDatabaseConnectivityKeys.class,
                CommonJDBCUrlKeys.class
        })
@ProcessorOn(required = "settings-misconfiguration")
public class CheckDatabaseConnectivityProcessor extends ProcessorWithFatalErrorHandling {

    // Reports zero work under the same condition on which runWithErrorHandling skips, so the two
    // checks must stay identical.
    @Override
    public int getTotalWork() {
        // processor can be skipped if there is an embedded bundled database; the bundled PostgreSQL is checked
        if (getContextProvider().getContext(IDatabaseEngineOptionContext.class).getEngineOption() == DatabaseEngine.BUNDLED && getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType() != DatabaseType.POSTGRESQL) {
            return 0;
        }
        return super.getTotalWork();
    }

    @Override
    protected boolean describeError(IStatus status,
                                    IUnexpectedErrorContext unexpectedErrorContext) {
        // Uses the message of the exception carried by the status; for an
        // InvalidDatabaseSettingsException, that is the configured INVALID_SETTINGS text.
        unexpectedErrorContext.setSimpleErrorDescription(status
                .getException().getMessage());
        return true;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
            throws Exception {
        // processor can be skipped if there is an embedded bundled database; the bundled PostgreSQL is checked
        if (getContextProvider().getContext(IDatabaseEngineOptionContext.class).getEngineOption() == DatabaseEngine.BUNDLED && getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType() != DatabaseType.POSTGRESQL) {
            return SequenceResult.createNext();
        }

        // Two units of work: one for connecting and one for the optional schema check.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 2);

        try {
            // This has to run first, because checkForSchema closes and replaces the connection
            // that this call stores.
            connectToDatabase(subMonitor.newChild(1));
            // if there is no valid scheme in the URL, check if there is one at least with the same name
            if (getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getSchemaName() == null) {
                checkForSchema(subMonitor.newChild(1));
            }
        } catch (DatabaseConnectionException e) {
            // Only connection failures are caught here. The error flag and the raw driver message
            // are left in the settings context before the jump.
            getContextProvider().getContext(
                    IDatabaseConnectionSettingsContext.class).setHasConnectionError(true);
            getContextProvider().getContext(
                    IDatabaseConnectionSettingsContext.class)
                    .setConnectionErrorMessage(e.getRawError());
            return createJumpResult("settings-misconfiguration");
        } finally {
            // Runs on every path, including the jump and any escaping exception, so the monitor is
            // always completed.
            subMonitor.done();
        }
        return SequenceResult.createNext();
    }

    private void checkForSchema(IProgressMonitor monitor) {
        IDatabaseConnectionSettingsContext settingsContext =
                getContextProvider().getContext(
                        IDatabaseConnectionSettingsContext.class);

        // Read before the URL is rewritten; only a successful reconnect writes the new URL back.
        String originalURL = settingsContext.getConnectionURL();
        String username = settingsContext.getUserName();
        String password = settingsContext.getPassword();

        // DB types that do not work with this approach are considered to have the schema
        if (DatabaseType.MYSQL != settingsContext.getDatabaseType() && DatabaseType.POSTGRESQL != settingsContext.getDatabaseType()) {
            // Any other database type is marked as having the schema, with no connection attempt.
            getContextProvider().getContext(ISchemaExistanceContext.class)
                    .setSchemaExists(true);
        } else {
            // try to connect also with schema
            try {
                // Can throw URISyntaxException, which the catch below also treats as a missing
                // schema.
                String newUrl = injectSchemaIntoConnectionURL(originalURL);

                // A second connection is opened while the first is still held; the first is closed
                // only after this one succeeds.
                Connection connection = DriverManager.getConnection(newUrl, username,
                        password);
                // we connected - schema exists! The connection this one replaces is closed.
                getContextProvider().getContext(IDatabaseConnectionContext.class)
                        .getConnection().close();
                // Later processors now get the connection bound to the schema.
                getContextProvider().getContext(IDatabaseConnectionContext.class)
                        .setConnection(connection);

                // Storing the rewritten URL keeps the settings consistent with the connection now
                // in use.
                settingsContext.setConnectionURL(newUrl);
                getContextProvider().getContext(ISchemaExistanceContext.class).setSchemaExists(true);
            } catch (Exception e) {
                // failed to connect, no schema
                getContextProvider().getContext(ISchemaExistanceContext.class).setSchemaExists(false);
            }
        }
    }

    // Progress is split into four units: one once the settings are read, one once the driver class
    // loads, and two once the connection opens.
    private void connectToDatabase(IProgressMonitor monitor)
            throws InvalidDatabaseSettingsException,
            DatabaseConnectionException {
        SubMonitor subMonitor = SubMonitor.convert(monitor, 4);
        try {
            IDatabaseConnectionSettingsContext connectionSettings = getContextProvider()
                    .getContext(IDatabaseConnectionSettingsContext.class);
            String driver = connectionSettings.getJdbcDriver();
            String url = connectionSettings.getConnectionURL();
            String username = connectionSettings.getUserName();
            String password = connectionSettings.getPassword();
            subMonitor.worked(1);
            // check settings integrity
            if (driver == null || url == null || username == null
                    || password == null) {
                // Thrown outside the inner try, so null settings are not turned into a
                // DatabaseConnectionException and do not trigger the jump in runWithErrorHandling.
                throw new InvalidDatabaseSettingsException(
                        getContextProvider()
                                .getContext(IConfigurationContext.class)
                                .get(CheckDatabaseConnectivityKeys.INVALID_SETTINGS));
            }

            // Any failure while loading the driver or connecting reaches the single catch below.
            try {
                // make sure the driver is in our class path
                Class.forName(driver, true, Activator.class.getClassLoader());
                subMonitor.worked(1);

                Connection connection = DriverManager.getConnection(url,
                        username, password);
                getContextProvider().getContext(IDatabaseConnectionContext.class)
                        .setConnection(connection);
                subMonitor.worked(2);
            } catch (Exception e) {
                // The full exception is logged, but only its message travels on.
                InstallLog.install().log(Level.WARNING,
                        "Can not connect to the database", e); //$NON-NLS-1$
                String message = e.getMessage();
                // A driver exception with no message falls back to its class name; for example, a
                // bare NullPointerException yields "NullPointerException".
                if (message == null) {
                    message = e.getClass().getSimpleName();
                }

                // The configured text becomes the exception message, and the driver text becomes
                // the raw error that runWithErrorHandling copies into the settings context.
                throw new DatabaseConnectionException(
                        getContextProvider()
                                .getContext(IConfigurationContext.class)
                                .get(CheckDatabaseConnectivityKeys.DATABASE_CONNECTION_ERROR),
                        message);
            }
        } finally {
            subMonitor.done();
        }
    }

    private String injectSchemaIntoConnectionURL(String originalURL)
            throws URISyntaxException {
        URI original = new URI(originalURL.substring(5));

        IConfigurationContext configurationContext = getContextProvider()
                .getContext(IConfigurationContext.class);
        IDatabaseConnectionSettingsContext connectionSettings = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
        URI newUri;
        // Only PostgreSQL and MySQL reach this point, so the else branch always applies the MySQL
        // schema key.
        if (DatabaseType.POSTGRESQL == connectionSettings.getDatabaseType()) {
            newUri = new URI(original.getScheme(), original.getUserInfo(), //
                    original.getHost(), original.getPort(), //
                    "/" + configurationContext.get(CommonJDBCUrlKeys.JDBC_POSTGRES_SCHEMA_NAME), //$NON-NLS-1$
                    original.getQuery(), original.getFragment());
        } else {
            newUri = new URI(original.getScheme(), original.getUserInfo(), //
                    original.getHost(), original.getPort(), //
                    "/" + configurationContext.get(CommonJDBCUrlKeys.JDBC_MYSQL_SCHEMA_NAME), //$NON-NLS-1$
                    original.getQuery(), original.getFragment());
        }
        return "jdbc:" + newUri.toString();
    }

    // No catch in this class handles it, so it propagates out of runWithErrorHandling.
    private static class InvalidDatabaseSettingsException extends Exception {

        private static final long serialVersionUID = -169150769298163554L;

        public InvalidDatabaseSettingsException(String message) {
            super(message);
        }
    }

    // A non-static inner class, so it is created through a processor instance; it holds the
    // configured text as its message and the driver text as rawError.
    public class DatabaseConnectionException extends Exception {

        private static final long serialVersionUID = -4693242930921584756L;
        private String rawError;

        public DatabaseConnectionException(String message, String rawError) {
            super(message);
            this.rawError = rawError;
        }

        public String getRawError() {
            return rawError;
        }
    }
}
