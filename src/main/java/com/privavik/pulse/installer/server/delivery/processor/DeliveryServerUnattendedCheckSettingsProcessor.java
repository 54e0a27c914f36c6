/*
 * Checks the settings of an unattended install and, only when every required key is present and
 * well formed, copies them into the install contexts this processor provides. runWithErrorHandling
 * reads each key through a small validator. The validator returns the parsed value, or it adds the
 * key to a shared sorted set of missing keys, or to a sorted map of malformed keys that also
 * records which validator rejected it. Because problems are collected instead of failing on the
 * first one, a single UnattendedSettingsException can report every bad key. Database connection
 * keys are read only when the engine is INSTALLED; otherwise the connection type is set to DERBY.
 * describeError turns the thrown exception into the text shown to the user.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the unattended settings and configuration contexts and fills six provided contexts; its
 * error texts are keyed by DeliveryServerUnattendedCheckSettingsKeys.
 */
@ContextConsumer( { IUnattendedSettingsContext.class, IConfigurationContext.class } )
@ContextProvider( { IPulseServerSettingsContext.class, IDeliveryDataDirContext.class, IDeliveryInstallOptionsContext.class,
    IDatabaseConnectionSettingsContext.class, IDatabaseEngineOptionContext.class, IBaseDirectoryContext.class } )
@ConfigurationConsumer( DeliveryServerUnattendedCheckSettingsKeys.class )
public class DeliveryServerUnattendedCheckSettingsProcessor extends ProcessorWithFatalErrorHandling {

  // Key names looked up in the unattended settings context.
  private static final String SETTING_SERVER_HOSTNAME = "server.hostname"; //$NON-NLS-1$
  private static final String SETTING_SERVER_PORT = "server.port"; //$NON-NLS-1$
  private static final String SETTING_ADMIN_PASSWORD = "admin.password"; //$NON-NLS-1$
  private static final String SETTING_ADMIN_USERNAME = "admin.username"; //$NON-NLS-1$
  private static final String SETTING_ADMIN_FULLNAME = "admin.fullname"; //$NON-NLS-1$

  private static final String SETTING_SERVER_INSTALL_AS_SERVICE = "server.install.as.service"; //$NON-NLS-1$
  // The constant's name differs from its key, and the key text is also used as the name of the
  // system property set in runWithErrorHandling.
  private static final String SETTING_SERVER_INSTALL_NO_MEMORY_CHECK = "server.install.skip.swap.check"; //$NON-NLS-1$
  // Read as a plain flag without a validator, so an absent key is neither reported nor an error.
  private static final String SETTING_SERVER_SKIP_LAUNCH = "server.skip.launch";

  private static final String SETTING_DATABASE_ENGINE = "database.engine"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_URL = "database.url"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_TYPE = "database.type"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_HOSTNAME = "database.hostname"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_PORT = "database.port"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_USERNAME = "database.username"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_PASSWORD = "database.password"; //$NON-NLS-1$
  private static final String SETTING_DATABASE_SCHEMA = "database.schema"; //$NON-NLS-1$

  private static final String SETTING_DATA_DIR = "server.data.dir"; //$NON-NLS-1$

  private static final String SETTING_SERVER_DIR = "server.dir"; //$NON-NLS-1$

  // Picks the header text by exception type: settings failures get the invalid-settings header,
  // IllegalStateException gets the must-run-as-root header, and each of these is followed by the
  // exception's own message. Any other exception gets the generic description alone, and the
  // method returns true in every case.
  @Override
  protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
    String baseDescription = null;
    Throwable t = status.getException();
    if( t instanceof UnattendedSettingsException ) {
      IConfigurationContext cfg = getContextProvider().getContext( IConfigurationContext.class );
      baseDescription = cfg.get( DeliveryServerUnattendedCheckSettingsKeys.ERROR_INVALID_SETTINGS );
    } else if( t instanceof IllegalStateException ) {
      IConfigurationContext cfg = getContextProvider().getContext( IConfigurationContext.class );
      baseDescription = cfg.get( DeliveryServerUnattendedCheckSettingsKeys.ERROR_MUST_RUN_AS_ROOT );
    }

    // A non-null header is only set inside an instanceof branch, so t is non-null whenever it is
    // dereferenced here.
    if( baseDescription != null ) {
      errorContext.setSimpleErrorDescription( baseDescription + "\n" + t.getMessage() );
    } else {
      IConfigurationContext cfg = getContextProvider().getContext( IConfigurationContext.class );
      errorContext.setSimpleErrorDescription( cfg.get( DeliveryServerUnattendedCheckSettingsKeys.ERROR_DESCRIPTION ) );
    }
    return true;
  }

  protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
    IUnattendedSettingsContext context = getContextProvider().getContext( IUnattendedSettingsContext.class );

    // TreeSet and TreeMap keep keys sorted, so the message lists them alphabetically; for example,
    // missing server.port and admin.username are printed as admin.username, then server.port.
    SortedSet<String> missingKeys = new TreeSet<String>();
    SortedMap<String, SettingValidator<?>> malformedKeys = new TreeMap<String, SettingValidator<?>>();

    // A missing or malformed value comes back as null for strings and enums, 0 for integers and
    // false for booleans, so none of these locals can be relied on until the check below passes.
    String dataDir = new StringValidator().getValue( SETTING_DATA_DIR, context, missingKeys, malformedKeys );
    String serverDir = new StringValidator().getValue( SETTING_SERVER_DIR, context, missingKeys, malformedKeys );

    String server_hostname = new StringValidator().getValue( SETTING_SERVER_HOSTNAME, context, missingKeys, malformedKeys );
    // Port must lie in [1, 65535]: "0", "70000" and "abc" are each recorded as malformed.
    int server_port = new IntegerValidator( new Range( 1, true, 65535, true ) ).getValue( SETTING_SERVER_PORT, context, missingKeys,
        malformedKeys );
    String admin_password = new StringValidator().getValue( SETTING_ADMIN_PASSWORD, context, missingKeys, malformedKeys );
    String admin_username = new StringValidator().getValue( SETTING_ADMIN_USERNAME, context, missingKeys, malformedKeys );
    String admin_fullname = new StringValidator().getValue( SETTING_ADMIN_FULLNAME, context, missingKeys, malformedKeys );

    boolean install_as_service = new BooleanValidator().getValue( SETTING_SERVER_INSTALL_AS_SERVICE, context, missingKeys,
        malformedKeys );
    // Only an exact "true" enables the flag; "TRUE", "yes" or no value give false.
    boolean skip_launch = "true".equals( context.getSetting( SETTING_SERVER_SKIP_LAUNCH ) );

    // With the same exact match, the value is published as a JVM-wide system property; if the key
    // is absent, nothing is set.
    if( "true".equals( context.getSetting( SETTING_SERVER_INSTALL_NO_MEMORY_CHECK ) ) ) {
      System.setProperty( "server.install.skip.swap.check", "true" );
    }

    // A missing or unknown engine yields null, which is not INSTALLED, so the database keys below
    // are skipped and only the engine key is reported.
    DatabaseEngine database_engine = new DatabaseEngineValidator()
        .getValue( SETTING_DATABASE_ENGINE, context, missingKeys, malformedKeys );

    String database_url = null;
    DatabaseType database_type = null;
    String database_hostname = null;
    int database_port = 0;
    String database_username = null;
    String database_password = null;
    String database_schema = null;
    // Connection keys are required only for an INSTALLED engine; for other engines these locals
    // keep their null and 0 defaults.
    if( database_engine == DatabaseEngine.INSTALLED ) {
      database_url = new StringValidator().getValue( SETTING_DATABASE_URL, context, missingKeys, malformedKeys );
      database_type = new DatabaseTypeValidator().getValue( SETTING_DATABASE_TYPE, context, missingKeys, malformedKeys );
      database_hostname = new StringValidator().getValue( SETTING_DATABASE_HOSTNAME, context, missingKeys, malformedKeys );
      // The range (0, 65535] rejects 0 but accepts 1 and 65535.
      database_port = new IntegerValidator( new Range( 0, false, 65535, true ) ).getValue( SETTING_DATABASE_PORT, context,
          missingKeys, malformedKeys );
      database_username = new StringValidator().getValue( SETTING_DATABASE_USERNAME, context, missingKeys, malformedKeys );
      database_password = new StringValidator().getValue( SETTING_DATABASE_PASSWORD, context, missingKeys, malformedKeys );
      database_schema = new StringValidator().getValue( SETTING_DATABASE_SCHEMA, context, missingKeys, malformedKeys );
    }

    // All reads happen before this check and no context is written before it passes, so bad input
    // leaves every context untouched.
    if( !missingKeys.isEmpty() || !malformedKeys.isEmpty() ) {
      throw new UnattendedSettingsException( missingKeys, malformedKeys );
    }

    // This only logs a warning, on Linux, for ports 1 to 1024 (validation already excludes 0), and
    // installation continues.
    if( server_port <= 1024 && "linux".equals( Platform.getOS() ) ) {
      InstallLog.install().warning( "Installing on ports 1-1024 requires running as root." );
    }

    IBaseDirectoryContext baseDirectory = getContextProvider()
        .getContext( IBaseDirectoryContext.class );
    // serverDir and dataDir are non-null here because an empty or absent string would have thrown
    // above.
    baseDirectory.setBaseDirectory( new File( serverDir ) );

    IDeliveryDataDirContext dataDirContext = getContextProvider()
        .getContext( IDeliveryDataDirContext.class );
    dataDirContext.setDataDir( new File( dataDir ) );

    IPulseServerSettingsContext serverSettingsContext = getContextProvider()
        .getContext( IPulseServerSettingsContext.class );
    serverSettingsContext.setHostname( server_hostname );
    serverSettingsContext.setPort( server_port );
    serverSettingsContext.setSetupPassword( admin_password );
    serverSettingsContext.setUserName( admin_username );
    serverSettingsContext.setFullName( admin_fullname );

    IDeliveryInstallOptionsContext installOptionsContext = getContextProvider()
        .getContext( IDeliveryInstallOptionsContext.class );
    installOptionsContext.setInstallAsService( install_as_service );
    installOptionsContext.setSkipLaunch( skip_launch );

    IDatabaseEngineOptionContext databaseEngineOptionContext = getContextProvider()
        .getContext( IDatabaseEngineOptionContext.class );
    databaseEngineOptionContext.setEngineOption( database_engine );

    IDatabaseConnectionSettingsContext connectionSettingsContext = getContextProvider()
        .getContext( IDatabaseConnectionSettingsContext.class );
    if( database_engine == DatabaseEngine.INSTALLED ) {
      connectionSettingsContext.setConnectionURL( database_url );
      connectionSettingsContext.setDatabaseType( database_type );
      connectionSettingsContext.setHostname( database_hostname );
      // The port is stored as text, so 5432 becomes "5432".
      connectionSettingsContext.setPort( String.valueOf( database_port ) );
      connectionSettingsContext.setUserName( database_username );
      connectionSettingsContext.setPassword( database_password );
      connectionSettingsContext.setSchemaName( database_schema );
    } else {
      // Only the database type is set for a non-INSTALLED engine; the other connection fields are
      // left as the context already holds them.
      connectionSettingsContext.setDatabaseType( DatabaseType.DERBY );
    }
    return SequenceResult.createNext();
  }

  // Contract for each validator: return the parsed value, or add the key to missingKeys when it is
  // absent or empty, or map the key to this validator in malformedKeys when it cannot be parsed;
  // getDescription supplies the text shown for a malformed key.
  private static abstract class SettingValidator<T> {

    public abstract T getValue( String key, IUnattendedSettingsContext context, Set<String> missingKeys,
        Map<String, SettingValidator<?>> malformedKeys );

    public abstract String getDescription();
  }

  // Accepts any non-empty value, so it never adds to malformedKeys.
  private static class StringValidator extends SettingValidator<String> {

    @Override
    public String getValue( String key, IUnattendedSettingsContext context, Set<String> missingKeys,
        Map<String, SettingValidator<?>> malformedKeys ) {
      String value = context.getSetting( key );
      if( value == null || value.length() == 0 ) {
        missingKeys.add( key );
        return null;
      } else {
        return value;
      }
    }

    @Override
    public String getDescription() {
      return "requires a string"; //$NON-NLS-1$
    }

  }

  // Boolean.valueOf gives true only for "true" in any letter case; any other non-empty text, such
  // as "yes", becomes false, so this validator never records a malformed key.
  private static class BooleanValidator extends SettingValidator<Boolean> {

    @Override
    public Boolean getValue( String key, IUnattendedSettingsContext context, Set<String> missingKeys,
        Map<String, SettingValidator<?>> malformedKeys ) {
      String value = context.getSetting( key );
      if( value == null || value.length() == 0 ) {
        missingKeys.add( key );
        return false;
      }
      return Boolean.valueOf( value );
    }

    @Override
    public String getDescription() {
      return "requires one of [true, false]"; //$NON-NLS-1$
    }

  }

  // Input is upper-cased before lookup, so "installed" matches DatabaseEngine.INSTALLED; an
  // unknown name makes Enum.valueOf throw, and the key is then recorded as malformed.
  private static class EnumValidator<T extends Enum<T>> extends SettingValidator<T> {
    private final Class<T> enumClass;

    protected EnumValidator( Class<T> enumClass ) {
      this.enumClass = enumClass;
    }

    @Override
    public T getValue( String key, IUnattendedSettingsContext context, Set<String> missingKeys,
        Map<String, SettingValidator<?>> malformedKeys ) {
      String value = context.getSetting( key );
      if( value == null || value.length() == 0 ) {
        missingKeys.add( key );
        return null;
      } else {
        T t;
        try {
          t = Enum.valueOf( enumClass, value.toUpperCase() );
        } catch( IllegalArgumentException e ) {
          malformedKeys.put( key, this );
          return null;
        }
        return t;
      }
    }

    @Override
    public String getDescription() {
      StringBuilder description = new StringBuilder();
      description.append( "requires one of [" ); //$NON-NLS-1$
      // Despite its name, first becomes true after the first constant is appended, so ", " goes
      // before every later constant, giving "requires one of [A, B]".
      boolean first = false;
      for( T e : enumClass.getEnumConstants() ) {
        if( first )
          description.append( ", " ); //$NON-NLS-1$
        else
          first = true;
        description.append( e.name() );
      }
      description.append( ']' );
      return description.toString();
    }
  }

  private static class DatabaseEngineValidator extends EnumValidator<DatabaseEngine> {

    public DatabaseEngineValidator() {
      super( DatabaseEngine.class );
    }
  }

  private static class DatabaseTypeValidator extends EnumValidator<DatabaseType> {

    public DatabaseTypeValidator() {
      super( DatabaseType.class );
    }
  }

  // An integer interval whose two bounds can each be inclusive or exclusive.
  private static class Range {
    private final int min;
    private final boolean minInclusive;
    private final int max;
    private final boolean maxInclusive;

    public Range( int min, boolean minInclusive, int max, boolean maxInclusive ) {
      this.min = min;
      this.minInclusive = minInclusive;
      this.max = max;
      this.maxInclusive = maxInclusive;
    }

    /**
     * For Range(0, false, 65535, true): 0 fails because i <= min, 1 passes, and 65536 fails
     * because i > max.
     */
    public boolean isIncluded( int i ) {
      if( minInclusive ? i < min : i <= min )
        return false;
      if( maxInclusive ? i > max : i >= max )
        return false;
      return true;
    }

    /**
     * Uses interval notation, for example "(0, 65535]" for an exclusive minimum of 0 and an
     * inclusive maximum of 65535.
     */
    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      if( minInclusive )
        out.append( '[' );
      else
        out.append( '(' );
      out.append( String.valueOf( min ) );
      out.append( ", " ); //$NON-NLS-1$
      out.append( String.valueOf( max ) );
      if( maxInclusive )
        out.append( ']' );
      else
        out.append( ')' );
      return out.toString();
    }
  }

  // Parses a decimal int and optionally checks it against a Range; a null range accepts any int,
  // and 0 is returned for a missing or malformed value.
  private static class IntegerValidator extends SettingValidator<Integer> {

    private Range range;

    public IntegerValidator( Range range ) {
      this.range = range;
    }

    @Override
    public Integer getValue( String key, IUnattendedSettingsContext context, Set<String> missingKeys,
        Map<String, SettingValidator<?>> malformedKeys ) {
      String value = context.getSetting( key );
      if( value == null || value.length() == 0 ) {
        missingKeys.add( key );
        return 0;
      } else {
        Integer i;
        try {
          // Integer.valueOf throws NumberFormatException for non-numeric text, text with
          // surrounding spaces, or values beyond the int range such as "99999999999".
          i = Integer.valueOf( value );
        } catch( NumberFormatException e ) {
          malformedKeys.put( key, this );
          return 0;
        }
        if( range == null )
          return i;
        else if( range.isIncluded( i ) )
          return i;
        else {
          malformedKeys.put( key, this );
          return 0;
        }
      }
    }

    @Override
    public String getDescription() {
      if( range == null )
        return "requires an integer"; //$NON-NLS-1$
      else
        return "requires an integer in " + range; //$NON-NLS-1$
    }

  }

  // Holds the set and map passed in (the references themselves) and builds a readable message
  // listing missing keys, then malformed keys with the rule each one broke.
  public static class UnattendedSettingsException extends Exception {

    /**
     * Uses the platform line separator, so the message lines match the host operating system.
     */
    private static final String LINE_SEPARATOR = System.getProperty( "line.separator" ); //$NON-NLS-1$

    private static final long serialVersionUID = 6102998580783135872L;

    private final SortedSet<String> missingKeys;
    private final SortedMap<String, SettingValidator<?>> malformedKeys;

    public UnattendedSettingsException( SortedSet<String> missingKeys, SortedMap<String, SettingValidator<?>> malformedKeys ) {
      this.missingKeys = missingKeys;
      this.malformedKeys = malformedKeys;
    }

    public SortedSet<String> getMissingKeys() {
      return missingKeys;
    }

    public SortedMap<String, SettingValidator<?>> getMalformedKeys() {
      return malformedKeys;
    }

    /**
     * Example: with admin.username missing and server.port rejected by the port validator, the
     * message reads "The following keys are missing:", "admin.username", "The following keys are
     * malformed:", "server.port - requires an integer in [1, 65535]", one entry per line.
     */
    @Override
    public String getMessage() {
      StringBuilder message = new StringBuilder();
      if( missingKeys != null && !missingKeys.isEmpty() ) {
        message.append( "The following keys are missing:" ).append( LINE_SEPARATOR ); //$NON-NLS-1$
        boolean first = false;
        for( String key : missingKeys ) {
          if( first ) {
            message.append( LINE_SEPARATOR );
          } else {
            first = true;
          }
          message.append( key );
        }
      }
      if( malformedKeys != null && !malformedKeys.isEmpty() ) {
        // A separator is added between the two sections only when the missing-keys section wrote
        // something.
        if( message.length() > 0 ) {
          message.append( LINE_SEPARATOR );
        }
        message.append( "The following keys are malformed:" ).append( LINE_SEPARATOR ); //$NON-NLS-1$
        boolean first = false;
        for( Map.Entry<String, SettingValidator<?>> entry : malformedKeys.entrySet() ) {
          if( first ) {
            message.append( LINE_SEPARATOR );
          } else {
            first = true;
          }
          message.append( entry.getKey() ).append( " - " ).append( entry.getValue().getDescription() ); //$NON-NLS-1$
        }
      }
      return message.toString();
    }
  }

}
