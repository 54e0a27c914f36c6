/*
 * Unless the bundled engine is selected, checks through DatabaseUserHelper whether the configured
 * database user holds the create-user privilege on the connection already held in
 * IDatabaseConnectionContext. A negative answer, or any failure during the check, becomes a
 * DatabaseUserPrivilegeException carrying the error text from configuration. describeError then
 * formats that text with the user name before the fatal-error handling in the base class shows it.
 * getTotalWork and runWithErrorHandling both test for the bundled engine, so progress reporting
 * and execution skip the same case.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.DatabaseUserHelper;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer(
  {
      IDatabaseConnectionContext.class,
      IDatabaseConnectionSettingsContext.class,
      IConfigurationContext.class,
      IDatabaseEngineOptionContext.class
  })
@ConfigurationConsumer(CheckDatabaseUserPrivilegesKeys.class)
@ProcessorOn(required = "settings-misconfiguration")
public class CheckDatabaseUserPrivilegesProcessor extends ProcessorWithFatalErrorHandling
{
    // Reports no work for the bundled engine because runWithErrorHandling does nothing in that
    // case; any other engine keeps the base class total.
    @Override
    public int getTotalWork()
    {
        IDatabaseEngineOptionContext options = getContextProvider().getContext( IDatabaseEngineOptionContext.class );
        if ( options.getEngineOption() == DatabaseEngine.BUNDLED )
        {
            return 0;
        }
        return super.getTotalWork();
    }

    // The exception message is the configured text, used as a MessageFormat pattern whose {0} is
    // replaced by the user name; true is returned once the description is set.
    @Override
    protected boolean describeError( IStatus e, IUnexpectedErrorContext errorCtx )
    {
        String message = e.getException().getMessage();

        IDatabaseConnectionSettingsContext settings = getContextProvider().getContext( IDatabaseConnectionSettingsContext.class );
        errorCtx.setSimpleErrorDescription( MessageFormat.format( message, settings.getUserName() ) );
        return true;
    }

    @Override
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
    {
        IDatabaseEngineOptionContext options = getContextProvider().getContext( IDatabaseEngineOptionContext.class );
        if ( options.getEngineOption() == DatabaseEngine.BUNDLED )
        {
            return SequenceResult.createNext();
        }

        // Two units: one after the contexts are fetched and one after the privilege check returns.
        SubMonitor submon = SubMonitor.convert( monitor, 2 );
        try
        {
            IDatabaseConnectionSettingsContext settings = getContextProvider().getContext( IDatabaseConnectionSettingsContext.class );
            IDatabaseConnectionContext connCtx = getContextProvider().getContext( IDatabaseConnectionContext.class );

            submon.worked( 1 );
            boolean result =
                DatabaseUserHelper.checkCreateUserPrivilege( connCtx.getConnection(), settings.getUserName(),
                    settings.getHostname(), settings.getDatabaseType() );
            submon.worked( 1 );

            // This exception is caught just below and rethrown with the same configured message,
            // so a refused privilege and a failed check end in the same way.
            if ( !result )
            {
                throw new DatabaseUserPrivilegeException( getContextProvider().getContext( IConfigurationContext.class ).get( CheckDatabaseUserPrivilegesKeys.ERROR_MESSAGE ) );
            }
        }
        catch ( Exception e )
        {
            // Any exception, including SQL failures from the helper, is replaced by the configured
            // message alone; the original cause is not attached.
            throw new DatabaseUserPrivilegeException( getContextProvider().getContext( IConfigurationContext.class ).get( CheckDatabaseUserPrivilegesKeys.ERROR_MESSAGE ) );
        }
        finally
        {
            // Runs on both the success and the failure path, so the monitor is always completed.
            submon.done();
        }

        return SequenceResult.createNext();
    }

    // getMessage is overridden to return the stored text, because the constructor does not pass it
    // to the superclass.
    private static class DatabaseUserPrivilegeException extends Exception
    {
        private static final long serialVersionUID = 3930320516251151680L;

        private final String message;

        public DatabaseUserPrivilegeException( String message )
        {
            this.message = message;
        }

        @Override
        public String getMessage()
        {
            return message;
        }
    }

}
