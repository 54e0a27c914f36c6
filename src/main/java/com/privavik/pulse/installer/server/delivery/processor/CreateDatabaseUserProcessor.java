/*
 * Creates the database user for the installation and switches the shared database connection over
 * to that user. On PostgreSQL, when the shared context does not yet record the schema, it first
 * runs the configured schema statement and registers undo steps only for an installed engine;
 * otherwise it just creates the user and registers its deletion. The superuser credentials are
 * copied into their own context before the connection settings are overwritten with the new user's
 * name and password. The JDBC URL is then rewritten to name the schema, and a new connection is
 * opened as the new user.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.DatabaseUserHelper;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseSuperuserCredentialsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;
import com.privavik.pulse.installer.server.delivery.internal.Activator;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer({ IDatabaseConnectionContext.class,
		IDatabaseEngineOptionContext.class,
		IDatabaseConnectionSettingsContext.class,
		IConfigurationContext.class, 
		IUndoInstallContext.class, 
		ISchemaExistanceContext.class})
@ContextProvider(IDatabaseSuperuserCredentialsContext.class)
@ConfigurationConsumer({CreateDatabaseUserKeys.class, LoadDatabaseSchemaKeys.class, CommonJDBCUrlKeys.class})
public class CreateDatabaseUserProcessor extends ProcessorWithFatalErrorHandling
{

	// Any exception reaching here is shown by its message, which for this class's own exceptions
	// is the configured error text; returning true marks the error as described.
	@Override
	protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
	{
		errorContext.setSimpleErrorDescription( status.getException( ).getMessage( ) );
		return true;
	}

	
	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
	{
		// Four units of work, reported once after the context lookups, once after user creation,
		// and twice around the switch to the new connection.
		SubMonitor progress = SubMonitor.convert( monitor, 4);
		try
		{
			IConfigurationContext configurationContext = getContextProvider( ).getContext( IConfigurationContext.class );
			IDatabaseConnectionSettingsContext connectionSettings = getContextProvider( ).getContext( IDatabaseConnectionSettingsContext.class );
			IDatabaseConnectionContext connection = getContextProvider( ).getContext( IDatabaseConnectionContext.class );
			ISchemaExistanceContext schemaExistanceContext = getContextProvider( ).getContext( ISchemaExistanceContext.class );
			progress.worked( 1 );

			String userName = configurationContext.get( CreateDatabaseUserKeys.USER_NAME );
			String password = configurationContext.get( CreateDatabaseUserKeys.USER_PASSWORD );
			String dbName = getContextProvider( ).getContext( IConfigurationContext.class ).get( LoadDatabaseSchemaKeys.SCHEMA_NAME );
			boolean installDatabase;
			try {
				// The schema is created only on PostgreSQL (bundled or not), and only when the shared
				// context does not already record it. Setting it to exist afterwards lets later
				// readers of ISchemaExistanceContext skip creation.
				installDatabase = connectionSettings.getDatabaseType( ) == DatabaseType.POSTGRESQL && !schemaExistanceContext.doesSchemaExist( );
				if( installDatabase )
				{
						createPulseSchema( progress );
						schemaExistanceContext.setSchemaExists( true );
						DatabaseUserHelper.createUser( connection.getConnection( ), userName, password, connectionSettings.getHostname( ), dbName, connectionSettings.getDatabaseType( ) );
						// Undo steps are registered only for an installed engine, and DeleteUser
						// is added before DropDataBaseRunnable.
						if ( DatabaseEngine.INSTALLED.equals( getContextProvider( ).getContext( IDatabaseEngineOptionContext.class ).getEngineOption( ) ))
						{
							getContextProvider( ).getContext( IUndoInstallContext.class ).addUndoRunnable( new DeleteUser( connection.getConnection( ), userName, connectionSettings.getHostname( ), connectionSettings.getDatabaseType( ) ) );
							getContextProvider( ).getContext( IUndoInstallContext.class ).addUndoRunnable( new DropDataBaseRunnable( getContextProvider( ) ) );
						}
				} 
				else 
				{
					// When no schema is created here, whether because the type is not PostgreSQL
					// or the schema already exists, the user's deletion is registered as an undo
					// step whatever the engine option.
					DatabaseUserHelper.createUser( connection.getConnection( ), userName, password, connectionSettings.getHostname( ), dbName, connectionSettings.getDatabaseType( ) );
					getContextProvider( ).getContext( IUndoInstallContext.class ).addUndoRunnable( new DeleteUser( connection.getConnection( ), userName, connectionSettings.getHostname( ), connectionSettings.getDatabaseType( ) ) );
				}
				// Must run before the settings are overwritten below, because connectionSettings
				// still holds the superuser's name and password at this point.
				IDatabaseSuperuserCredentialsContext context = getContextProvider( ).getContext( IDatabaseSuperuserCredentialsContext.class );
				context.setUserName( connectionSettings.getUserName( ) );
				context.setUserPassword( connectionSettings.getPassword( ) );
				progress.worked( 1 );
			} catch ( SchemaCreationException e ) {
				throw e;
			} catch ( Exception e ) {
				String errorMessage = getContextProvider( ).getContext( IConfigurationContext.class ).get( CreateDatabaseUserKeys.ERROR_MESSAGE );
				throw new CreateUserException( errorMessage );
			}
			connectionSettings.setUserName( userName );
			connectionSettings.setPassword( password );

			progress.worked( 1 );
			// Loads and initializes the driver class through the bundle's class loader so that
			// DriverManager can find it for the connection opened below.
			Class.forName( connectionSettings.getJdbcDriver(), true, Activator.class.getClassLoader() );
			String sCon = connectionSettings.getConnectionURL();
			if(DatabaseType.POSTGRESQL == connectionSettings.getDatabaseType()){
				sCon = injectSchemaIntoConnectionURL(sCon);
				connectionSettings.setConnectionURL(sCon);
			}
			// Replaces the shared connection; later processors see the new user's connection. The
			// superuser connection is closed when no DeleteUser undo keeps it (bundled engine, new
			// schema).
			Connection superuserConnection = connection.getConnection( );
			connection.setConnection( DriverManager.getConnection(
					sCon, userName, password ) );
			if ( installDatabase && !DatabaseEngine.INSTALLED.equals( getContextProvider( ).getContext( IDatabaseEngineOptionContext.class ).getEngineOption( ) ) )
			{
				superuserConnection.close( );
			}
			progress.worked( 1 );
		}
		finally
		{
			progress.done( );
		}
		
		return SequenceResult.createNext( );
	}
	
	// Drops the five-character "jdbc:" prefix so java.net.URI can parse the rest, then keeps
	// scheme, user info, host, port, query and fragment and replaces only the path; a missing port
	// parses as -1 and is left out when the URI is rebuilt.
	private String injectSchemaIntoConnectionURL(String connectionUrl) throws URISyntaxException	{
		URI uri = new URI(connectionUrl.substring( 5 ));
		IConfigurationContext configurationContext = getContextProvider( ).getContext( IConfigurationContext.class );
		IDatabaseConnectionSettingsContext connectionSettings = getContextProvider( ).getContext( IDatabaseConnectionSettingsContext.class );
		// Rebuild the URI with the configured schema name as its path
		URI newUri;
		if(DatabaseType.POSTGRESQL == connectionSettings.getDatabaseType()){
			newUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/"+configurationContext.get( CommonJDBCUrlKeys.JDBC_POSTGRES_SCHEMA_NAME ),uri.getQuery(),uri.getFragment());
		}else{
			newUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/"+configurationContext.get( CommonJDBCUrlKeys.JDBC_MYSQL_SCHEMA_NAME ),uri.getQuery(),uri.getFragment());
		}
		return "jdbc:"+newUri.toString();
	}
	
	// Runs the configured create statement on the current shared connection, which is still the
	// superuser's; any failure, including one when closing the statement, becomes a
	// SchemaCreationException with the configured schema error text.
	private void createPulseSchema( IProgressMonitor monitor ) throws SchemaCreationException {
		SubMonitor progress = SubMonitor.convert(monitor, 4);
		Statement statement = null;
		try {
			try {
				Connection connection = getContextProvider().getContext(IDatabaseConnectionContext.class).getConnection();
				statement = connection.createStatement( );
				progress.worked( 1 );
				@SuppressWarnings( "unused" )
				DatabaseType databaseType = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class).getDatabaseType( ); 
				statement.execute( getContextProvider().getContext(IConfigurationContext.class).get( LoadDatabaseSchemaKeys.CREATE_SCHEMA_STATEMENT ) );
				progress.worked( 1 );
			} finally {
				if( statement != null ) statement.close();
			}
		} catch (Exception e) {
			throw new SchemaCreationException( getContextProvider().getContext(IConfigurationContext.class).get( LoadDatabaseSchemaKeys.ERROR_SCHEMA_CREATION ) );
		}
	}
	
	// Holds the connection passed in at registration, which is the superuser connection because
	// the shared one is replaced only after registration.
	private static class DeleteUser implements IUndoRunnable
	{
		private final Connection connection;
		private final String userName;
		private final DatabaseType type;
		private final String host;

		public DeleteUser( Connection connection, String userName, String host, DatabaseType type )
		{
			this.connection = connection;
			this.userName = userName;
			this.host = host;
			this.type = type;
		}

		/**
		 * Always returns OK_STATUS: a SQLException is logged at SEVERE instead of being reported,
		 * so the rest of the undo sequence can still run.
		 */
		@Override
		public IStatus run( IProgressMonitor monitor )
		{
			SubMonitor progress = SubMonitor.convert( monitor, 2 );
			progress.worked( 1 );
		
			try
			{
		    	DatabaseUserHelper.deleteUser( connection, userName, host, type );
		    	progress.worked( 1 );
			}
			catch( SQLException e )
			{
				InstallLog.install( ).log( Level.SEVERE, "Can not drop user", e );
			}
			finally{
				progress.done( );
			}
			
			return Status.OK_STATUS;
		}

		@Override
		public void cleanup( IProgressMonitor monitor )
		{}

		/**
		 * Matches the two units that run reports.
		 */
		@Override
		public int getWorkEstimate( )
		{
			return 2;
		}
	}
	
	// Returns the given text from getMessage instead of passing it to the superclass constructor,
	// so describeError shows the configured message.
	private static class CreateUserException extends Exception
	{
		private static final long serialVersionUID = 8337102933025092605L;
		
		private final String message;
		
		public CreateUserException( String message )
		{
			this.message = message;
		}
		
		@Override
		public String getMessage( )
		{
			return message;
		}
		
	}
	
	// Rethrown unchanged by runWithErrorHandling so that its schema error text is not replaced by
	// the user creation message.
	public class SchemaCreationException extends Exception {
		
		private static final long serialVersionUID = -6376826349104871109L;

		public SchemaCreationException( String message ) {
			super(message);
		}
	}
}
