/*
 * Loads the product's database schema during installation. runWithErrorHandling first asks the
 * schema-existence context whether the schema exists; only an explicit false makes it create the
 * schema with a configured statement, register a DropDataBaseRunnable with the undo context, and,
 * for MySQL, reconnect through a URL naming the new schema. It then builds a ScriptRunner on the
 * shared connection and runs the database-specific install script. That script has the host name,
 * both HTTP ports and the setup password available for insertion. Finally it records the schema
 * version in a version table. Contexts are fetched from the provider on every use, so later steps
 * see the connection and URL that reconnectWithSchema replaced.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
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
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseSuperuserCredentialsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer({
    IBaseDirectoryContext.class,
    IConfigurationContext.class,
    IDatabaseConnectionContext.class,
    IDatabaseConnectionSettingsContext.class,
    IPulseServerSettingsContext.class,
    ISchemaExistanceContext.class,
    IUndoInstallContext.class,
    IDatabaseSuperuserCredentialsContext.class,
})
@ConfigurationConsumer({LoadDatabaseSchemaKeys.class, CheckDatabaseSchemaKeys.class})
public class LoadDatabaseSchemaProcessor extends ProcessorWithFatalErrorHandling
{
    
    // Directory prefix inside the installer data source under which each database type's install
    // script is looked up.
    private static final String SCHEMA_INSTALL = "schema-install";
    // Set by createAndConfigureScriptRunner before the inner try block opens, so the catch there
    // can always read both buffers.
    private ScriptRunner runner;
    private StringWriter logBuffer;
    private StringWriter errorBuffer;
    
    // Uses the exception's message as the simple description, so the status must carry an
    // exception; returning true reports that a description was supplied.
    protected boolean describeError( IStatus status, IUnexpectedErrorContext unexpectedErrorContext )
    {
        unexpectedErrorContext.setSimpleErrorDescription( status.getException().getMessage() );
        return true;
    }
    
    @Override
    public int getTotalWork()
    {
        return 1000;
    }
    
    protected SequenceResult runWithErrorHandling(IProgressMonitor aParentMonitor) throws Exception
    {
        // Five ticks in total: two for schema creation and reconnection, then three for the
        // runner, the opened script and the finished script. When the schema already exists, only
        // three are reported and done() accounts for the rest.
        SubMonitor monitor = SubMonitor.convert(aParentMonitor, 5);
        try
        {
            ISchemaExistanceContext checkSchemaContext = 
                getContextProvider().getContext(ISchemaExistanceContext.class); 
            Boolean doesSchemaExist = checkSchemaContext.doesSchemaExist();
            // A null answer means existence is unknown and is treated like "exists": creation is
            // skipped and the script runs on the current connection.
            if( doesSchemaExist != null && ! doesSchemaExist )
            {
                this.createPulseSchema(monitor.newChild(1));
                // Must follow creation, because the new MySQL URL names a schema that only exists
                // from this point on.
                this.reconnectWithSchema();
                monitor.worked(1);
            }
            ScriptRunner scriptRunner = this.createAndConfigureScriptRunner();
            monitor.worked(1);
            // A database type with no case in getSqlSchemaScript yields a null stream. The reader
            // construction then fails inside this try and surfaces as LoadDatabaseSchemaException.
            try (InputStreamReader reader = new InputStreamReader(this.getSqlSchemaScript(SCHEMA_INSTALL)))
            {
                monitor.worked(1);
                scriptRunner.runScript(reader);
                monitor.worked(1);
                // Runs only after the whole script succeeds, so a failed load leaves no version
                // row behind.
                this.setDatabaseSchemaVersion();
            }
            catch(Exception e)
            {
                // The runner's in-memory logs are written out only on failure. The thrown exception
                // carries the configured message with the original cause attached.
                InstallLog.install().log(Level.WARNING, this.logBuffer.toString() + this.errorBuffer.toString() );
                throw new LoadDatabaseSchemaException(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.ERROR_MESSAGE), e);
            }
        }
        finally
        {
            // Runs on success and on failure alike, consuming whatever ticks were not reported.
            monitor.done();
        }
        return SequenceResult.createNext();
    }

    // Only MySQL gets a new connection. It uses the same user and password, and both contexts are
    // updated only after the connection opens, so a failed connect leaves the old URL and
    // connection in place.
    private void reconnectWithSchema() throws Exception
    {
        IDatabaseConnectionSettingsContext settings = 
            this.getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
        String url = settings.getConnectionURL();
        String user = settings.getUserName(); 
        String password = settings.getPassword();
        if( DatabaseType.MYSQL == settings.getDatabaseType() )
        {
            String newUrl = this.injectSchemaIntoConnectionURL(url);
            Connection newConnection = DriverManager.getConnection( newUrl, user, password);
            this.getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).setConnectionURL(newUrl);
            this.getContextProvider().getContext(IDatabaseConnectionContext.class).setConnection(newConnection);
        }
    }

    private String injectSchemaIntoConnectionURL(String url) throws URISyntaxException
    {
        URI uri = new URI( url.substring( 5 ) ); // URI constructor does not handle three part schemes like "jdbc:mysql:..."
        IConfigurationContext configuration = this.getContextProvider().getContext(IConfigurationContext.class);
        IDatabaseConnectionSettingsContext settingsContext = 
            this.getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
        URI newUri = null;
        if( DatabaseType.POSTGRESQL == settingsContext.getDatabaseType() )
        {
            newUri =
                new URI( uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/" + configuration.get(CommonJDBCUrlKeys.JDBC_POSTGRES_SCHEMA_NAME), uri.getQuery(), uri.getFragment() );
        }
        else
        {
            newUri =
                new URI( uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/" + configuration.get(CommonJDBCUrlKeys.JDBC_MYSQL_SCHEMA_NAME), uri.getQuery(), uri.getFragment() );
        }
        return "jdbc:" + newUri.toString();
    }

    // Creates the version table with a statement chosen by database type, where any type other
    // than MySQL or PostgreSQL gets the Oracle statement. It then inserts the configured version
    // through MessageFormat as argument {0}. MessageFormat applies locale number formatting, so a
    // version of 1200 would be written as 1,200 in an English locale.
    private void setDatabaseSchemaVersion() throws SQLException
    {
        Connection connection = 
            this.getContextProvider().getContext(IDatabaseConnectionContext.class).getConnection();
        Statement schemaStatement = connection.createStatement();
        if(DatabaseType.MYSQL.equals(this.getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType()))
        {
            schemaStatement.execute(this.getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_VERSION_MYSQL));
        }
        else if(DatabaseType.POSTGRESQL.equals(this.getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType()))
        {
            schemaStatement.execute(this.getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_VERSION_POSTGRES));
        }
        else
        {
            schemaStatement.execute(this.getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_VERSION_ORACLE));
        }
        schemaStatement.close();
        Statement insertStatement = connection.createStatement();
        Integer version = getContextProvider().getContext(IConfigurationContext.class).get(CheckDatabaseSchemaKeys.VERSION);
        insertStatement.execute(MessageFormat.format(
            this.getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.INSERT_SCHEMA_VERSION), version));
        insertStatement.close();
    }

    // Reads the context at call time, so after reconnectWithSchema this returns the connection
    // opened for the new schema.
    private Connection getDatabaseConnection()
    {
        return getContextProvider().getContext(IDatabaseConnectionContext.class).getConnection();
    }

    // Each call replaces the runner and both buffers with fresh ones. The runner's normal and
    // error output go to separate in-memory writers that runWithErrorHandling logs only on
    // failure.
    private ScriptRunner createAndConfigureScriptRunner()
    {
        Connection conn = getDatabaseConnection();
        this.runner = new ScriptRunner(conn, false, true);
        this.errorBuffer = new StringWriter();
        this.logBuffer = new StringWriter();
        PrintWriter errorLog = new PrintWriter(this.errorBuffer);
        PrintWriter logWriter = new PrintWriter(this.logBuffer);
        runner.setErrorLogWriter(errorLog);
        runner.setLogWriter(logWriter);

        // ScriptRunner Configuration
        String hostname = getContextProvider().getContext(IPulseServerSettingsContext.class).getHostname();
        Integer httpPort = getContextProvider().getContext(IPulseServerSettingsContext.class).getPort();
        // The HTTPS port is always the HTTP port plus one, e.g. 8080 gives 8081.
        Integer httpsPort = new Integer(httpPort.intValue() + 1);
        this.runner.setHostNameInsertValue(hostname);
        this.runner.setHttpPortInsertValue(httpPort);
        this.runner.setHttpsPortInsertValue(httpsPort);
        this.runner.setSetupPasswordInsertValue(getContextProvider().getContext(IPulseServerSettingsContext.class).getSetupPassword());
        return this.runner;
    }

    // Resolves "<directory>/<configured file>" for the connection's database type. For MySQL,
    // every SCHEMA_NAME placeholder is replaced with the settings' schema name, and the source
    // stream is closed because only the stream from queryReplace is returned. Any other type
    // returns null.
    private InputStream getSqlSchemaScript(String directory) throws IOException
    {
        DatabaseType type = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType();
        IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
        InputStream inputStream = null;
        IInstallerDataSourceContext dataSource = getContextProvider().getContext(IInstallerDataSourceContext.class);
        switch(type){
            case POSTGRESQL:
                inputStream = dataSource.getData( directory + "/" + configuration.get(LoadDatabaseSchemaKeys.POSTGRES_SCRIPT));
                break;
            case ORACLE:
                inputStream = dataSource.getData( directory + "/" + configuration.get(LoadDatabaseSchemaKeys.ORACLE_SCRIPT));
                break;
            case MYSQL:
                NamedInputStream tmpStream = dataSource.getData( directory + "/" + configuration.get(LoadDatabaseSchemaKeys.MYSQL_SCRIPT));
                Map<String,String> params = new HashMap<String,String>();
                params.put("SCHEMA_NAME", getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getSchemaName());
                inputStream = ReplaceFileContents.queryReplace( tmpStream, params  );
                tmpStream.close();
                break;
            default:
                break;
        }
        return inputStream;
    }
    
    // Executes the configured create-schema statement, which is the same for every database type.
    // Any failure becomes a SchemaCreationException with the configured message and without the
    // original cause. Two of the four ticks are reported, and done() covers the rest.
    private void createPulseSchema( final IProgressMonitor aMonitor ) throws SchemaCreationException
    {
        Statement schemaStatement = null;
        SubMonitor monitor = SubMonitor.convert(aMonitor, 4);
        try
        {
            try
            {
                schemaStatement = getContextProvider().getContext(IDatabaseConnectionContext.class).getConnection().createStatement();
                monitor.worked(1);
                DatabaseType type = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType();
                schemaStatement.execute(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.CREATE_SCHEMA_STATEMENT));
                monitor.worked(1);
            }
            finally
            {
                if(null != schemaStatement)
                {
                    schemaStatement.close();
                }
            }
        }
        catch (Exception e)
        {
            throw new SchemaCreationException(getContextProvider().getContext(IConfigurationContext.class).get(LoadDatabaseSchemaKeys.ERROR_SCHEMA_CREATION));
        }
        finally
        {
            // Registered in finally, so the drop runnable is added whether creation succeeded or
            // threw.
            getContextProvider().getContext(IUndoInstallContext.class).addUndoRunnable(new DropDataBaseRunnable(this.getContextProvider()));
            monitor.done();
        }
    }

    // Non-static inner class carrying only a message, so it is always bound to a processor
    // instance.
    public class SchemaCreationException extends Exception
    {
        private static final long serialVersionUID = -6376826349104871109L;

        public SchemaCreationException(String errorMessage)
        {
            super(errorMessage);
        }
    }
    
    // Carries the configured error message with the failure that caused it attached as the cause.
    private static class LoadDatabaseSchemaException extends Exception
    {
        
        private static final long serialVersionUID = 23393930636741456L;

        public LoadDatabaseSchemaException( String errorMessage,
                                            Exception cause )
        {
            super( errorMessage, cause );
        }
    }
}
