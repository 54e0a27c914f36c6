/*
 * Removes the installed database and then deletes the configured database user, taking connection
 * settings and a live connection from the scoped context provider. Both steps share one try block,
 * so any exception is only logged as a warning and the sequence always moves on to the next step.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.common.DatabaseUserHelper;
import com.privavik.pulse.installer.server.delivery.common.RemoveDatabaseUtil;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * removes the database and its configured database user.
 */

@ContextConsumer ( {
    IConfigurationContext.class,
    IDatabaseConnectionSettingsContext.class,
    IDatabaseConnectionSettingsContext.class,
    IDatabaseConnectionContext.class
} )
@ConfigurationConsumer(CreateDatabaseUserKeys.class)
public class RemoveDatabaseProcessor extends Processor {

    public RemoveDatabaseProcessor(){

    }

    /**
     * Removes the database and deletes the database user; failures are only logged.
     */
    @Override
    public SequenceResult run( IProgressMonitor monitor ) {
        IScopedContextProvider provider = getContextProvider();
        IConfigurationContext context =
                provider.getContext( IConfigurationContext.class );
        IDatabaseConnectionSettingsContext setupContext =
                provider.getContext( IDatabaseConnectionSettingsContext.class )  ;
        
        // Looked up with the same context type as setupContext. It is passed as the settings
        // argument to removeDatabase, while setupContext supplies the credentials, hostname and
        // database type.
        IDatabaseConnectionSettingsContext removeContext =
                provider.getContext( IDatabaseConnectionSettingsContext.class )  ;

        IDatabaseConnectionContext connection =
                provider.getContext( IDatabaseConnectionContext.class );
        
        try {
            // Database removal runs first and authenticates with the user name and password from
            // the settings context. If it throws, the user deletion below is skipped, because both
            // steps are in the same try block.
            RemoveDatabaseUtil.removeDatabase(monitor, removeContext, connection, 
            		setupContext.getUserName(), 
            		setupContext.getPassword());
            
            // The user to drop is read from the configuration under
            // CreateDatabaseUserKeys.USER_NAME, not from the settings context. It is deleted over
            // the open connection for the settings context's hostname and database type.
            String name = context.get( CreateDatabaseUserKeys.USER_NAME );
            DatabaseUserHelper.deleteUser( connection.getConnection(), name,
                    setupContext.getHostname(),
                    setupContext.getDatabaseType() );
            
            
            
        } catch ( Exception e ) {
            // Every Exception is caught here, so a failed removal never stops the sequence. The
            // warning and its stack trace in the install log are the only trace of the failure.
            InstallLog.install().log( Level.WARNING, "Can not remove the database", e );
        }
        // Returns a next result whether or not removal succeeded.
        return SequenceResult.createNext();
    }

}
