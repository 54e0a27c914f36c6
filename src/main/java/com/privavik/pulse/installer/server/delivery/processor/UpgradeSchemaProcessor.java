/*
 * Runs a database-specific SQL upgrade script against the shared connection, but only when the
 * schema-existence context says the existing schema is upgradeable. runWithErrorHandling gets the
 * script from getSqlScript, which switches on the configured database type, and feeds it to
 * ScriptRunner. describeError supplies the configured message when the step fails.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.ScriptRunner;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;

import java.io.InputStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Upgrades a Pulse Server database schema to the version supported 
 * by the binaries that are being installed.
 */
@ContextConsumer({
  IDatabaseConnectionContext.class,
  IDatabaseConnectionSettingsContext.class,
  IConfigurationContext.class,
  ISchemaExistanceContext.class
})
@ConfigurationConsumer( UpgradeSchemaKeys.class )
public class UpgradeSchemaProcessor extends ProcessorWithFatalErrorHandling {
  
  @Override
  protected boolean describeError( final IStatus status, final IUnexpectedErrorContext context ) {
    final IConfigurationContext config = getContextProvider().getContext( IConfigurationContext.class );
    // Every failure gets the same configured upgrade message, whatever status is passed in.
    context.setSimpleErrorDescription( config.get( UpgradeSchemaKeys.ERROR_MESSAGE ) );
    return true;        
  }

  @Override
  protected SequenceResult runWithErrorHandling( final IProgressMonitor monitor ) 
    throws Exception
  {
    final ISchemaExistanceContext schemaExistanceContext
      = getContextProvider().getContext( ISchemaExistanceContext.class );
    try {
      // A schema that is not upgradeable skips all the work, and the step still moves on.
      if (schemaExistanceContext.isUpgradeableSchema()) {
        final IDatabaseConnectionContext databaseConnectionContext
        = getContextProvider().getContext( IDatabaseConnectionContext.class );  
        // Progress ticks total 10: 3 after the connection context is fetched, 3 after the script
        // is fetched, and 4 after the script has run.
        monitor.worked( 3 );
        final NamedInputStream script = getSqlScript();
        monitor.worked( 3 );
        final ScriptRunner scriptRunner = new ScriptRunner( databaseConnectionContext.getConnection(), false, true );
        // try-with-resources closes the reader, and with it the script stream, even if runScript
        // throws.
        try ( InputStreamReader reader = new InputStreamReader( script ) ) {
          scriptRunner.runScript( reader );
        }
        monitor.worked( 4 );
      }
    } finally {
      // done runs whether the script succeeded, threw or was skipped.
      monitor.done();
    }
    return SequenceResult.createNext();
  }
  
  /**
   * Returns the upgrade SQL script for the configured database type.
   * @return the upgrade script, or null if the database type has none
   */
  private NamedInputStream getSqlScript() {
    final IConfigurationContext configContext = getContextProvider().getContext( IConfigurationContext.class );
    final IDatabaseConnectionSettingsContext dbSettings
      = getContextProvider().getContext( IDatabaseConnectionSettingsContext.class );
    
    // MYSQL, ORACLE and POSTGRESQL each map to their own key; any other type falls through to
    // default and yields null.
    switch( dbSettings.getDatabaseType() ) {
      case MYSQL:
        return configContext.get( UpgradeSchemaKeys.MYSQL_SCRIPT );
      case ORACLE:
        return configContext.get( UpgradeSchemaKeys.ORACLE_SCRIPT );
      case POSTGRESQL:
        return configContext.get( UpgradeSchemaKeys.POSTGRES_SCRIPT );
      default:
        break;
    }    
    return null;
  }
}
