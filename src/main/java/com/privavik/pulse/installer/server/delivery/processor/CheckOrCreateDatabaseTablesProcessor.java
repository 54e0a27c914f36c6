/*
 * Brings the schema of an external database up to the version the installer ships with, and does
 * nothing when the bundled engine is selected. runWithErrorHandling reads the stored version from
 * SDCSCHEMAVERSION and compares it with the configured version. When the stored version is lower,
 * it runs either the install script (stored version 0) or the upgrade script through a
 * ScriptRunner set up with host name, ports and setup password, then records the configured
 * version. The runner and its two in-memory buffers are fields filled by
 * createAndConfigureScriptRunner, so that call must come before the script runs and before the
 * catch block reads the buffers. Any failure in that sequence is logged and rethrown wrapped in
 * the configured load-error message, which describeError passes on as the error description.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.ReplaceFileContents;
import com.privavik.pulse.installer.server.delivery.common.ScriptRunner;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer({ IInstallerDataSourceContext.class,
		IDatabaseEngineOptionContext.class, IBaseDirectoryContext.class,
		IConfigurationContext.class, IDatabaseConnectionContext.class,
		IDatabaseConnectionSettingsContext.class,
		IPulseServerSettingsContext.class, IUndoInstallContext.class })
@ConfigurationConsumer({ LoadDatabaseSchemaKeys.class,
		CheckDatabaseSchemaKeys.class })
@Branches(required = {
		CheckOrCreateDatabaseTablesProcessor.SchemaAlreadyInstalledBranch.class,
		CheckOrCreateDatabaseTablesProcessor.InstalledSchemaIsIncompatible.class })
public class CheckOrCreateDatabaseTablesProcessor extends
		ProcessorWithFatalErrorHandling {

	// Folder names in the installer data source; getSqlSchemaScript puts one of them in front of
	// the engine-specific script name, e.g. "schema-install/" plus the configured MySQL script
	// name.
	private final static String SCHEMA_UPGRADE = "schema-upgrade"; //$NON-NLS-1$
	private final static String SCHEMA_INSTALL = "schema-install"; //$NON-NLS-1$

	public CheckOrCreateDatabaseTablesProcessor() {
	}

	// Reports no work for the bundled engine, matching runWithErrorHandling, which skips that
	// case; other engines report the base amount.
	@Override
	public int getTotalWork() {
		DatabaseEngine engineOption = getContextProvider().getContext(
				IDatabaseEngineOptionContext.class).getEngineOption();
		if (engineOption == DatabaseEngine.BUNDLED) {
			return 0;
		} else {
			return super.getTotalWork();
		}
	}

	// Uses the exception's message as the user-visible description when there is one. It returns
	// false for a null status, a status without an exception, or an exception without a message,
	// so the description is left to the caller.
	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext unexpectedErrorDescription) {
		if (status != null && status.getException() != null
				&& status.getException().getMessage() != null) {

			unexpectedErrorDescription.setSimpleErrorDescription(status.getException().getMessage());

			return true;
		} else {
			return false;
		}

	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor pm)
			throws Exception {
		DatabaseEngine engineOption = getContextProvider().getContext(
				IDatabaseEngineOptionContext.class).getEngineOption();
		if (engineOption == DatabaseEngine.BUNDLED) {
			// skip if the bundled engine is used
			return SequenceResult.createNext();
		}

		// The stored version is 0 when the version table is missing or has no rows.
		final int currentVersion = getCurrentSchemaVersion();
		// This is the version the installer ships with; the comparisons below unbox it.
		final Integer currentVersionInstaller = getContextProvider().getContext(IConfigurationContext.class).get(CheckDatabaseSchemaKeys.VERSION);

		// A database newer than the installer gets the configured error text and branches to the
		// incompatible path.
		if(currentVersion > currentVersionInstaller) {
			String message = getContextProvider().getContext(IConfigurationContext.class).get(CheckDatabaseSchemaKeys.ERROR_NEWER_VERSION_INSTALLED);
			IUnexpectedErrorContext unexpectedErrorContext = getContextProvider().getContext(IUnexpectedErrorContext.class);
			unexpectedErrorContext.setSimpleErrorDescription(message);
			branch(new InstalledSchemaIsIncompatible());
		}

		if (currentVersion == currentVersionInstaller) {
			// use current version
			return SequenceResult.createNext();
		}
		// Progress is split into five units; setup, script loading and script execution each
		// report one.
		SubMonitor subMonitor = SubMonitor.convert(pm, 5);

		// setup the runner (writers, host name and ports and password)
		try {
			// Must run first: it assigns runner, logBuffer and errorBuffer, which the script run
			// and the catch block depend on.
			createAndConfigureScriptRunner();
			subMonitor.worked(1);
			
			// load script
			InputStreamReader fileReader = null;
			// Version 0 means no schema, so the full install script is used; any other lower
			// version gets the upgrade script, e.g. stored 3 with installer 5 loads from
			// schema-upgrade.
			if (currentVersion == 0) {
				fileReader = new InputStreamReader(
						getSqlSchemaScript(SCHEMA_INSTALL));
			} else {
				fileReader = new InputStreamReader(
						getSqlSchemaScript(SCHEMA_UPGRADE));
			}
			subMonitor.worked(1);

			// run script
			try (InputStreamReader reader = fileReader) {
				// The try-with-resources closes the reader, and with it the script stream, even
				// when the script throws.
				runner.runScript(reader);
			}
			subMonitor.worked(1);

			// persist new schema version
			setDatabaseSchemaVersion();

		} catch (Exception e) {
			// The runner's writers buffer script output and errors in memory. They go to the install
			// log only here, and the configured load-error message then wraps the cause.
			InstallLog.install().log(Level.WARNING,
					logBuffer.toString() + errorBuffer.toString());
			// The original exception is kept as the cause, so the underlying SQL or IO failure
			// stays attached to the configured message.
			throw new LoadDatabaseSchemaException(
					 getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.ERROR_MESSAGE), e);
		}
		
		return SequenceResult.createNext();
	}

	// Opens the script for the configured database type from the given folder of the installer
	// data source. For MySQL the SCHEMA_NAME token maps to the configured schema name,
	// ReplaceFileContents.queryReplace builds the returned stream, and the source stream is closed
	// afterwards. Oracle and PostgreSQL scripts are returned as read, and any other type returns
	// null.
	private InputStream getSqlSchemaScript(String folderName)
			throws IOException {
		DatabaseType type = getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class)
				.getDatabaseType();

		IConfigurationContext config = getContextProvider().getContext(
				IConfigurationContext.class);
		InputStream dataInputStream = null;
		IInstallerDataSourceContext dataSource = getContextProvider()
				.getContext(IInstallerDataSourceContext.class);

		switch (type) {

		case MYSQL:
			NamedInputStream data = dataSource
					.getData(folderName
							+ "/" + config.get(LoadDatabaseSchemaKeys.MYSQL_SCRIPT)); //$NON-NLS-1$
			Map<String, String> tokenValueMap = new HashMap<String, String>();
			tokenValueMap
					.put("SCHEMA_NAME", getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getSchemaName()); //$NON-NLS-1$
			dataInputStream = ReplaceFileContents
					.queryReplace(data, tokenValueMap);
			data.close();
			break;
		case ORACLE:
			dataInputStream = dataSource
					.getData(folderName
							+ "/" + config.get(LoadDatabaseSchemaKeys.ORACLE_SCRIPT)); //$NON-NLS-1$
			break;
		case POSTGRESQL:
			dataInputStream = dataSource
					.getData(folderName
							+ "/" + config.get(LoadDatabaseSchemaKeys.POSTGRES_SCRIPT)); //$NON-NLS-1$
			break;
		default:
			break;
		}

		return dataInputStream;

	}

	// Records the installer's version in two statements: first the engine-specific create
	// statement from configuration, then an insert of CheckDatabaseSchemaKeys.VERSION. MySQL
	// templates get the schema name as {0} and the version as {1}. Oracle and PostgreSQL share the
	// INSERT_SCHEMA_VERSION template with the version as {0}. Any type other than MySQL or Oracle
	// uses the PostgreSQL create statement.
	private void setDatabaseSchemaVersion() throws SQLException {

		IDatabaseConnectionSettingsContext connectionContext = getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class);
		Connection connection = getContextProvider()
				.getContext(IDatabaseConnectionContext.class).getConnection();
		Statement stmt = connection.createStatement();

		// persist new version

		// first create version table if needed

		if (DatabaseType.MYSQL.equals(getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class)
				.getDatabaseType())) {
			stmt.execute(MessageFormat.format(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_VERSION_MYSQL), connectionContext.getSchemaName()));
		} else if (DatabaseType.ORACLE.equals(getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class)
				.getDatabaseType())) {
			stmt.execute(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_VERSION_ORACLE));
		} else {
			stmt.execute(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_VERSION_POSTGRES));
		}

		// then persist new value
		stmt.close();
		stmt = connection.createStatement();
		Integer version = getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(CheckDatabaseSchemaKeys.VERSION);
		if (DatabaseType.MYSQL.equals(getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class)
				.getDatabaseType())) {
			stmt.execute(MessageFormat.format(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.INSERT_MYSQL_SCHEMA_VERSION), connectionContext.getSchemaName(), version));
		} else if (DatabaseType.ORACLE.equals(getContextProvider()
				.getContext(IDatabaseConnectionSettingsContext.class)
				.getDatabaseType())) {
			stmt.execute(MessageFormat.format(getContextProvider()
					.getContext(IConfigurationContext.class).get(
							LoadDatabaseSchemaKeys.INSERT_SCHEMA_VERSION),
					version));
		} else {
			stmt.execute(MessageFormat.format(getContextProvider()
					.getContext(IConfigurationContext.class).get(
							LoadDatabaseSchemaKeys.INSERT_SCHEMA_VERSION),
					version));
		}
		stmt.close();
	}

	// Reads the VERSION column of the first row of SDCSCHEMAVERSION. An empty table or any
	// SQLException from the query gives 0, which runWithErrorHandling treats as a fresh install.
	// The statement is closed in finally on every path.
	private int getCurrentSchemaVersion() throws SQLException {

		final Connection connection = getContextProvider()
				.getContext(IDatabaseConnectionContext.class).getConnection();
		final Statement stmt = connection.createStatement();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery("SELECT VERSION FROM SDCSCHEMAVERSION"); //$NON-NLS-1$
			if (rs.next() == false)
				return 0;
			else
				return rs.getInt(1);
		} catch (SQLException e) {
			// table does not exist, so version is 0
			return 0;
		} finally {
			stmt.close();
		}

	}

	// Set by createAndConfigureScriptRunner; it stays null until that method has run.
	private ScriptRunner runner;
	// These buffers collect the runner's log and error output for the whole script; each
	// configuration replaces them with a new pair.
	private StringWriter logBuffer;
	private StringWriter errorBuffer;

	// Builds a ScriptRunner on the installer connection with flags false and true and points its
	// log and error writers at new in-memory buffers. It then sets the values the runner inserts
	// into scripts: host name, HTTP port, HTTPS port as the HTTP port plus one (8080 gives 8081),
	// and the setup password. The runner is also stored in the runner field, which is what
	// runWithErrorHandling uses.
	private ScriptRunner createAndConfigureScriptRunner() {

		Connection connection = getDatabaseConnection();
		runner = new ScriptRunner(connection, false, true);
		errorBuffer = new StringWriter();
		logBuffer = new StringWriter();
		PrintWriter errorWriter = new PrintWriter(errorBuffer);
		PrintWriter logWriter = new PrintWriter(logBuffer);
		runner.setErrorLogWriter(errorWriter);
		runner.setLogWriter(logWriter);

		String hostname = getContextProvider()
				.getContext(IPulseServerSettingsContext.class).getHostname();
		Integer port = getContextProvider()
				.getContext(IPulseServerSettingsContext.class).getPort();
		runner.setHostNameInsertValue(hostname);
		runner.setHttpPortInsertValue(port);
		runner.setHttpsPortInsertValue(port + 1);
		runner.setSetupPasswordInsertValue(getContextProvider().getContext(
				IPulseServerSettingsContext.class).getSetupPassword());
		return runner;

	}

	private Connection getDatabaseConnection() {

		return getContextProvider()
				.getContext(IDatabaseConnectionContext.class).getConnection();
	}

	// Branch marker that hands the processor's own context provider to the branch.
	@BranchID("schema-already-installed")
	public class SchemaAlreadyInstalledBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return CheckOrCreateDatabaseTablesProcessor.this
					.getContextProvider();
		}
	}

	// Taken when the stored version is higher than the installer's; it shares the processor's
	// context provider, so the branch sees the error description set just before.
	@BranchID("installed-schema-is-incompatible")
	public class InstalledSchemaIsIncompatible implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return CheckOrCreateDatabaseTablesProcessor.this
					.getContextProvider();
		}
	}

	// Carries the configured load-error text as its message and the original failure as its cause;
	// describeError shows that message.
	private static class LoadDatabaseSchemaException extends Exception {

		public LoadDatabaseSchemaException(String message, Exception e) {
			super(message, e);
		}

		private static final long serialVersionUID = 23393930636741456L;

	}

}
