/*
 * Works out whether a usable installer schema exists and how its version compares with the version
 * the backend expects. For MySQL and PostgreSQL it reconnects with the schema name put into the
 * JDBC URL, then replaces the shared connection and stores the new URL in the settings context.
 * Success or failure is recorded in ISchemaExistanceContext. checkForSchema must run before
 * getCurrentSchemaVersion, which reads that flag and queries over the replaced connection.
 * Depending on the version comparison, the processor flags an upgradeable schema or sets an error
 * description and branches.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ConfigurationConsumer({CheckDatabaseConnectivityKeys.class, CheckDatabaseSchemaKeys.class, CommonJDBCUrlKeys.class})
@ContextProvider({IDatabaseConnectionContext.class, ISchemaExistanceContext.class})
@ContextConsumer({IConfigurationContext.class,
  IDatabaseConnectionSettingsContext.class ,IUndoInstallContext.class})
@Branches(required={InstalledSchemaIsNewerBranch.class, InstalledSchemaNotUpgradeableBranch.class})
public class CheckExistingDatabaseConnectivityProcessor extends ProcessorWithFatalErrorHandling
{
  // Returns false without setting any description; the branches below set their own error text.
  @Override
  protected boolean describeError(IStatus e, IUnexpectedErrorContext errorCtx)
  {
    return false;
  }
  
  @Override
  protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
    throws Exception
  {
    checkForSchema(monitor);
    // A schema marked absent, a missing version table or an empty one all give 0 here.
    int actualSchemaVersion = getCurrentSchemaVersion();
    Integer backendSchemaVersion = getContextProvider().getContext(IConfigurationContext.class).get(CheckDatabaseSchemaKeys.VERSION);
    // Example: installed 5 and backend 4 means the database is newer than the installer supports.
    if (actualSchemaVersion > backendSchemaVersion.intValue())
    {
      getContextProvider().getContext(IUnexpectedErrorContext.class).setSimpleErrorDescription(
        getContextProvider().getContext(IConfigurationContext.class).get(CheckDatabaseSchemaKeys.ERROR_NEWER_VERSION_INSTALLED));
      
      branch(new InstalledSchemaIsNewerBranch(getContextProvider()));
    }
    else if (actualSchemaVersion < backendSchemaVersion.intValue())
    {
      // Only a gap of exactly one is upgradeable. Backend 5 with installed 4 sets the flag, and
      // installed 3 branches. An absent schema (0) with backend 1 also counts as upgradeable.
      if (backendSchemaVersion.intValue() - actualSchemaVersion == 1)
      {
        ISchemaExistanceContext schemaExistanceCtx = 
          getContextProvider().getContext(ISchemaExistanceContext.class);
        schemaExistanceCtx.setUpgradeableSchema(true);
      }
      else
      {
        getContextProvider().getContext(IUnexpectedErrorContext.class).setSimpleErrorDescription(
          getContextProvider().getContext(IConfigurationContext.class).get(CheckDatabaseSchemaKeys.ERROR_NOT_UPGRADEABLE));
        
        branch(new InstalledSchemaNotUpgradeableBranch(getContextProvider()));
      }
    }
    
    // Equal versions reach this point with no flag or branch set, and both branches also return
    // next.
    return SequenceResult.createNext();
  }

  private void checkForSchema(IProgressMonitor monitor)
  {
    IDatabaseConnectionSettingsContext connectionSettingsCtx =
      getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
    
    String connectionURL = connectionSettingsCtx.getConnectionURL();
    String userName = connectionSettingsCtx.getUserName();
    String password = connectionSettingsCtx.getPassword();
    
    // Other database types are not reconnected and are simply treated as having the schema.
    if ((DatabaseType.MYSQL == connectionSettingsCtx.getDatabaseType()) 
      || (DatabaseType.POSTGRESQL == connectionSettingsCtx.getDatabaseType()))
    {
      try
      {
        String connectionURLWithSchema = injectSchemaIntoConnectionURL(connectionURL);
        // If the schema does not exist, the connection attempt is expected to fail. Any exception
        // in this block, including from closing the old connection, lands in the catch and marks
        // the schema absent.
        Connection connection = DriverManager.getConnection(connectionURLWithSchema, userName, password);
        IDatabaseConnectionContext connectionCtx = 
          getContextProvider().getContext(IDatabaseConnectionContext.class);
        
        // The connection this one replaces is closed.
        connectionCtx.getConnection().close();
        // From here on, getCurrentSchemaVersion and later processors use the schema-qualified
        // connection.
        connectionCtx.setConnection(connection);
        
        connectionSettingsCtx = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
        // The rewritten URL is stored so that later steps connect to the same schema.
        connectionSettingsCtx.setConnectionURL(connectionURLWithSchema);
        
        ISchemaExistanceContext schemaExistanceCtx = 
          getContextProvider().getContext(ISchemaExistanceContext.class);
        schemaExistanceCtx.setSchemaExists(true);
      }
      catch (Exception e) {
        ISchemaExistanceContext schemaExistanceCtx = getContextProvider().getContext(ISchemaExistanceContext.class);
        schemaExistanceCtx.setSchemaExists(false);
      }
    }
    else
    {
      ISchemaExistanceContext schemaExistanceCtx = getContextProvider().getContext(ISchemaExistanceContext.class);
      schemaExistanceCtx.setSchemaExists(true);
    }
  }

  private String injectSchemaIntoConnectionURL(String connectionURL) throws URISyntaxException {
    // strip the "jdbc:" prefix so the rest parses as a URI
    URI internalURI = new URI(connectionURL.substring(5));
    IConfigurationContext configCtx = 
      getContextProvider().getContext(IConfigurationContext.class);
    
    IDatabaseConnectionSettingsContext connectionSettingsCtx = 
      getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
    URI newURI;
    
    // The branches differ only in which schema-name key is read; the caller only gets here for
    // MySQL or PostgreSQL.
    if (DatabaseType.POSTGRESQL == connectionSettingsCtx.getDatabaseType()) {
      newURI = new URI(
        internalURI.getScheme(), 
        internalURI.getUserInfo(), 
        internalURI.getHost(), 
        internalURI.getPort(), 
        "/" + configCtx.get(CommonJDBCUrlKeys.JDBC_POSTGRES_SCHEMA_NAME), 
        internalURI.getQuery(), 
        internalURI.getFragment());
    }
    else {
      newURI = new URI(
        internalURI.getScheme(), 
        internalURI.getUserInfo(), 
        internalURI.getHost(), 
        internalURI.getPort(), 
        "/" + configCtx.get(CommonJDBCUrlKeys.JDBC_MYSQL_SCHEMA_NAME), 
        internalURI.getQuery(), 
        internalURI.getFragment());
    }
    
    return "jdbc:" + newURI.toString();
  }

  // Reads the installed version from the first column of the first row of the version table.
  private int getCurrentSchemaVersion()
    throws SQLException
  {
    ISchemaExistanceContext schemaExistanceCtx = 
      getContextProvider().getContext(ISchemaExistanceContext.class);
    Boolean schemaExists = schemaExistanceCtx.doesSchemaExist();
    // A null flag is treated as an existing schema, so the query still runs.
    if ((schemaExists != null) && (!schemaExists.booleanValue())) {
      return 0;
    }
    
    IDatabaseConnectionContext connectionCtx = 
      getContextProvider().getContext(IDatabaseConnectionContext.class);
    Connection connection = connectionCtx.getConnection();
    // A failure to create the statement is outside the try and propagates to the caller.
    Statement statement = connection.createStatement();
    try
    {
      ResultSet resultSet = statement.executeQuery("SELECT VERSION FROM PULSE2SCHEMAVERSION");
      if (!resultSet.next()) {
        return 0;
      }
      return resultSet.getInt(1);
    }
    catch (SQLException e) {}
    finally
    {
      statement.close();
    }
    
    // Reached when the query throws SQLException, for example when the version table is absent, so
    // that case reads as version 0.
    return 0;
  }
}
