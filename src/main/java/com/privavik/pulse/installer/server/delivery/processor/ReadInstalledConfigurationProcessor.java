/*
 * Reconstructs the settings of an already installed server. It finds the launcher ini file from
 * the actionable blueprint's p2 profile, reads the properties file that the ini file names, and
 * loads the JDBC settings from it. Those settings fill the connection settings context, and the
 * connection it opens is stored in the connection context. The installed schema version is then
 * compared with the configured one: a newer schema or one more than a version behind leads to a
 * branch, and one exactly a version behind is marked upgradeable. Last, the setup password, host
 * name and port come from PULSE2.SCOPEDPROPERTY, with update optimization switched off.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.ExecutableNameService;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;
import com.privavik.pulse.installer.server.delivery.internal.Activator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextProvider( {
    IPulseServerSettingsContext.class,
    IDatabaseConnectionSettingsContext.class,
    ISchemaExistanceContext.class,
    IDatabaseConnectionContext.class
} )
@ContextConsumer({ IConfigurationContext.class, IActionableBlueprintContext.class })
@ConfigurationConsumer({ CommonMainFootPrintPathKeys.class, LaunchPulseServerKeys.class, 
  CheckDatabaseSchemaKeys.class, ReadInstalledConfigurationKeys.class })
public class ReadInstalledConfigurationProcessor extends
    ProcessorWithFatalErrorHandling {
  
  // Each query selects one column, and getValueFromDatabase returns that column of the first row
  // as a string.
  private static final String SETUP_PASSWORD_QUERY = "SELECT STRINGVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.setupuser.localhost.password'";
  private static final String SERVER_HOSTNAME_QUERY = "SELECT STRINGVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.server.hostname'";
  // The port value is read through getString and parsed by Integer.valueOf; if there is no row,
  // the null result makes Integer.valueOf throw NumberFormatException.
  private static final String PORT_QUERY = "SELECT INTEGERVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.http.listening.port'";

  @Override
  protected boolean describeError(IStatus status,
      IUnexpectedErrorContext error) {
    // Every failure is described by its exception's message. For the two nested exception types,
    // that message is the configured text they carry; for others it is whatever the exception
    // holds.
    error.setSimpleErrorDescription( status.getException().getMessage() );
    return true;
  }

  @Override
  protected SequenceResult runWithErrorHandling( IProgressMonitor monitor )
      throws Exception {
    ClientBlueprint blueprint = getContextProvider()
        .getContext( IActionableBlueprintContext.class ).getActionableBlueprint();
    if( blueprint == null ) {
        // A missing blueprint and a missing profile get the same not-found message.
        throw new BlueprintNotFoundException( getErrorMessage() );
    }
    IProfile profile = blueprint.getProfile();
    if( profile == null ) {
      throw new BlueprintNotFoundException( getErrorMessage() );
    }
    File iniFile = getIniFile( profile );
    // The ini file must exist, or FileReader throws FileNotFoundException. A null result means
    // that no ini line mentions pulse.configfile.
    File confFile = getConfFile( iniFile );
    if( confFile == null ) {
      throw new InvalidServerException( getInvalidServerErrorMessage() );
    }
    Properties p = new Properties();
    // The stream is closed in finally even if loading the properties fails.
    FileInputStream is = new FileInputStream( confFile );
    try {
      p.load( is );
    } finally {
      is.close();
    }
    IDatabaseConnectionSettingsContext dbContext = getContextProvider().getContext( IDatabaseConnectionSettingsContext.class );
    // Any of these properties may be absent and stored as null; a null URL makes the substring
    // call below fail.
    dbContext.setConnectionURL( p.getProperty( "pulse.jdbc.url" ) );
    dbContext.setUserName( p.getProperty( "pulse.jdbc.user" ) );
    dbContext.setPassword( p.getProperty( "pulse.jdbc.password" ) );
    String url = dbContext.getConnectionURL();
    URI uri = new URI( url.substring( 5 ) );
    String host = uri.getHost();
    int port = uri.getPort();
    dbContext.setHostname( host );
    dbContext.setPort( Integer.toString( port ) );
    // A target database name that matches no known type stores null.
    dbContext.setDatabaseType( getDatabaseType( p.getProperty( "pulse.jdbc.target.database" ) ) );
    
    IDatabaseConnectionContext connectionContext = getContextProvider().getContext( IDatabaseConnectionContext.class );
    // Initializing the driver class through this bundle's class loader runs its static setup,
    // which registers it with DriverManager before getConnection is called.
    Class.forName( p.getProperty( "pulse.jdbc.driver" ), true, Activator.class.getClassLoader() );
    connectionContext.setConnection( DriverManager.getConnection( dbContext.getConnectionURL(), dbContext.getUserName(),
        dbContext.getPassword() ) );
    ISchemaExistanceContext existance = getContextProvider().getContext( ISchemaExistanceContext.class );
    // Marking the schema as existing before reading the version makes getCurrentSchemaVersion
    // query the table instead of returning 0 at once.
    existance.setSchemaExists( true );
    int version = getCurrentSchemaVersion();
    Integer current = getContextProvider().getContext( IConfigurationContext.class )
        .get( CheckDatabaseSchemaKeys.VERSION );
    // With a configured version of 5: installed 6 branches as newer, 4 is marked upgradeable, 3 or
    // 0 branches as not upgradeable, and 5 changes nothing.
    if( version > current ) {
      getContextProvider().getContext( IUnexpectedErrorContext.class  )
           .setSimpleErrorDescription( 
               getContextProvider().getContext( IConfigurationContext.class )
                   .get( CheckDatabaseSchemaKeys.ERROR_NEWER_VERSION_INSTALLED ) );
      // After either branch, this method still goes on to read the server settings and return
      // next.
      branch( new InstalledSchemaIsNewerBranch(getContextProvider()) );
    } else if (version < current.intValue()) { 
      if (current.intValue() - version == 1) {
        existance.setUpgradeableSchema( true );                  
      } else {
        getContextProvider().getContext( IUnexpectedErrorContext.class  )
        .setSimpleErrorDescription( 
            getContextProvider().getContext( IConfigurationContext.class )
          .get( CheckDatabaseSchemaKeys.ERROR_NOT_UPGRADEABLE ) );
        branch( new InstalledSchemaNotUpgradeableBranch( getContextProvider() ) );
      }
    }
    // Each of these is null when its property row is missing; the host name and password are
    // stored as they are.
    String password = getValueFromDatabase( SETUP_PASSWORD_QUERY ); 
    String hostname = getValueFromDatabase( SERVER_HOSTNAME_QUERY ); 
    String portString = getValueFromDatabase( PORT_QUERY ); 
    IPulseServerSettingsContext settings = getContextProvider().getContext( IPulseServerSettingsContext.class ); 
    settings.setHostname( hostname ); 
    settings.setPort( Integer.valueOf( portString ) ); 
    settings.setSetupPassword( password );
    // Forces the flag off, so PrepopulateUpdateSiteMetaCacheProcessor, which checks it, inserts
    // nothing for this installation.
    settings.setOptimizeUpdates( false );
    return SequenceResult.createNext();
  }
  
  // Matches case-insensitively on a substring, checked in the order mysql, oracle, postgres; for
  // example, "PostgreSQL" gives POSTGRESQL. Null or any other text gives null.
  private DatabaseType getDatabaseType(String source) {
    if (source != null && source.toLowerCase().contains( "mysql" )) {
      return DatabaseType.MYSQL;
    } else if (source != null && source.toLowerCase().contains( "oracle" )) {
      return DatabaseType.ORACLE;
    } else if (source != null && source.toLowerCase().contains( "postgres" )) {
      return DatabaseType.POSTGRESQL;
    }
        return null;
  }
  
  private String getInvalidServerErrorMessage() {
    return getContextProvider().getContext( IConfigurationContext.class )
        .get( ReadInstalledConfigurationKeys.INVALID_PLATFORM );
  }

  // Scans the ini file line by line and closes the reader in finally. It returns null when no line
  // contains pulse.configfile, and otherwise returns a file that may not exist.
  private File getConfFile( File iniFile )
      throws IOException {
    BufferedReader reader = new BufferedReader( new FileReader( iniFile ) );
    try {
      File result = null;
      String line;
      while( null != ( line = reader.readLine() ) ) {
        if( line.contains( "pulse.configfile" ) ) {
          // Takes everything after the last '='. For example,
          // "-Dpulse.configfile=conf/server.properties" yields "conf/server.properties", which is
          // resolved against the ini file's folder, where the server starts. Only the first
          // matching line counts.
          String configFilePath = line.substring( line.lastIndexOf( "=" ) + 1, line.length() );
          result = new File( configFilePath );
          if( !result.isAbsolute() ) {
            result = new File( iniFile.getParentFile(), configFilePath );
          }
          break;
        }
      }
      return result;
    } finally {
      reader.close();
    }
  }

  // Builds <p2 install folder>/<configured main directory>/<ini file name>. If the profile has no
  // install folder property, the File constructor throws NullPointerException.
  private File getIniFile( IProfile profile ) {
    String mainDirectoryName = getContextProvider().getContext( IConfigurationContext.class ).get( CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME );
    String installFolder = profile.getProperty( "org.eclipse.equinox.p2.installFolder" );
    File f = new File( installFolder );
    f = new File( f, mainDirectoryName );
    String iniFilename = ExecutableNameService.getINIFilename( getContextProvider().getContext( IConfigurationContext.class ),
        LaunchPulseServerKeys.EXECUTABLE_FILENAME );
    return new File( f, iniFilename );
  }
  
  private String getErrorMessage() {
    return getContextProvider().getContext( IConfigurationContext.class )
        .get( ReadInstalledConfigurationKeys.NOT_FOUND_ERROR );
  }

  // Returns 0 when the schema is flagged as absent, when the version table has no row, or when the
  // query fails. A null flag is treated as present.
  private int getCurrentSchemaVersion() throws SQLException {
    Boolean doesExist = getContextProvider().getContext( ISchemaExistanceContext.class ).doesSchemaExist();
    if (doesExist != null && !doesExist.booleanValue()) {
      return 0;
    } else {
      Statement statement = getContextProvider().getContext( IDatabaseConnectionContext.class )
          .getConnection().createStatement();
      try {
        ResultSet rs = statement.executeQuery( "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION" );
        if( !rs.next() ) {
          // version row not found
          return 0;
        } else {
          // Only the first row's version is used.
          return rs.getInt( 1 );
        }
      } catch (SQLException e) {
        // version table not found
        return 0;
      } finally {
        statement.close();
      }
    }
  }
  
  // Returns column 1 of the first row as a string, or null when there are no rows. Closing the
  // statement also closes its result set.
  private String getValueFromDatabase(String query) throws SQLException {
    Connection c = getContextProvider().getContext( IDatabaseConnectionContext.class ).getConnection();
    String result = null;
    Statement statement = c.createStatement();
    try {
      ResultSet rs = statement.executeQuery( query ); 
      if (rs.next()) {
        result = rs.getString( 1 ); 
      }
    } finally {
      statement.close();
    }
    return result;
  }
  
  // Carries the configured not-found text as its message, which describeError shows as the failure
  // description.
  private static class BlueprintNotFoundException extends Exception {

    private static final long serialVersionUID = -5520769556718659289L; 
    private final String errorMessage;
   
    public BlueprintNotFoundException( String errorMessage ) {
      this.errorMessage = errorMessage;
    }
    
    @Override
    public String getMessage() {
      return errorMessage;
    }
  }
  
  // Carries the configured invalid-platform text, raised when the ini file names no configuration
  // file.
  private static class InvalidServerException extends Exception {

    private static final long serialVersionUID = -9024409149945007180L;
    private final String errorMessage;

    public InvalidServerException( String errorMessage ) {
      this.errorMessage = errorMessage;
    }

    @Override
    public String getMessage() {
      return errorMessage;
    }
  }
}
