/*
 * Reads the stored setup-user password from the existing database and compares it with the one
 * entered in the installer's settings, failing the step when they differ. runWithErrorHandling
 * fetches the stored value through getCurrentDatabasePassword, then either moves on or throws
 * WrongPasswordException carrying the configured wrong-password text. describeError then uses the
 * message of the exception held in the failure status as the error description.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This processor verifies that the setup_user's password provided by the user at the UI part
 * of the Server installer matches the password recorded in the Pulse Server database when upgrading.
 */
@ContextConsumer({
  IPulseServerSettingsContext.class,
  IDatabaseConnectionSettingsContext.class,
  IDatabaseConnectionContext.class,
  IConfigurationContext.class,
  IUndoInstallContext.class }
)
@ConfigurationConsumer( SetupUserPasswordKeys.class )
public class VerifySetupUserPasswordProcessor
  extends ProcessorWithFatalErrorHandling
{
  // Selects the value column of the scoped property named for the setup user's localhost password;
  // only the first column of the first row is used.
  private static final String SETUP_PASSWORD_QUERY 
    = "SELECT STRINGVALUE FROM PULSE2.SCOPEDPROPERTY " +  //$NON-NLS-1$
         "WHERE NAME = 'com.privavik.pulse.server.setupuser.localhost.password'";  //$NON-NLS-1$

  @Override
  protected boolean describeError( final IStatus status, final IUnexpectedErrorContext context ) {
    // For WrongPasswordException this is the configured text; for a SQLException it is whatever
    // message the driver gave.
    context.setSimpleErrorDescription( status.getException().getMessage() );
    return true;        
  }
 
  @Override
  protected SequenceResult runWithErrorHandling( final IProgressMonitor monitor ) throws Exception {
    final String dbSetupPassword = getCurrentDatabasePassword();
    final IPulseServerSettingsContext context = getContextProvider().getContext( IPulseServerSettingsContext.class );
    final String userProvidedPassword = context.getSetupPassword();
    // A null on either side, such as no matching row or no password entered, counts as a mismatch;
    // equals compares exactly, so case and whitespace must match too.
    if( dbSetupPassword != null && userProvidedPassword != null && dbSetupPassword.equals( userProvidedPassword ) ) {
      return SequenceResult.createNext();
    }
    throw new WrongPasswordException( getContextProvider().getContext( IConfigurationContext.class ).get( SetupUserPasswordKeys.ERROR_WRONG_PASSWORD ) );
  }
  
  /**
   * Returns the current password for the setup_user.
   * @return the current password for the setup_user
   * @throws SQLException
   */
  private String getCurrentDatabasePassword() throws SQLException{
    final IDatabaseConnectionContext context = getContextProvider().getContext( IDatabaseConnectionContext.class );
    
    // The connection comes from the shared context and is left open here; only the statement is
    // closed.
    final Connection connection = context.getConnection();
    String result = null;

    final Statement stmt = connection.createStatement();
    try {
      final ResultSet resultset = stmt.executeQuery( SETUP_PASSWORD_QUERY );
      // With no row, result stays null, which runWithErrorHandling treats as a wrong password.
      if( resultset.next() ) {
        result = resultset.getString( 1 );
      }
    } finally {
      stmt.close();
    }        
    return result;
  }
  
  // Carries the configured text and returns it from getMessage, because the superclass is never
  // given the message.
  private class WrongPasswordException extends Exception{
    private static final long serialVersionUID = -6685270336587241075L;
    private final String errorMessage;

    public WrongPasswordException(final String errorMessage) {
      this.errorMessage = errorMessage;
    }
    
    @Override
    public String getMessage() {
      return errorMessage;
    }
    
  }
}
