/*
 * Undo action that removes a database. Each time run is called, it fetches the new database's
 * connection settings, the superuser credentials and the connection context from the scoped
 * provider. It then passes all of them to RemoveDatabaseUtil.removeDatabase and returns OK once
 * that call returns. cleanup does nothing.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.server.delivery.common.RemoveDatabaseUtil;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseSuperuserCredentialsContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class DropDataBaseRunnable implements IUndoRunnable {
  private IScopedContextProvider contextProvider;

  DropDataBaseRunnable( IScopedContextProvider contextProvider ) {
    this.contextProvider = contextProvider;
  }

  public IStatus run( IProgressMonitor monitor ) {
    IDatabaseConnectionSettingsContext newDatabase = contextProvider
        .getContext( IDatabaseConnectionSettingsContext.class );
    IDatabaseSuperuserCredentialsContext dbAdminCredentials = contextProvider
        .getContext( IDatabaseSuperuserCredentialsContext.class );
    IDatabaseConnectionContext connectionContext = contextProvider
        .getContext( IDatabaseConnectionContext.class );
    // The removal runs with the superuser name and password, not with the credentials held in the
    // connection settings.
    String username = dbAdminCredentials.getUserName();
    String password = dbAdminCredentials.getUserPassword();
    RemoveDatabaseUtil.removeDatabase( monitor, newDatabase, connectionContext, username, password );
    return Status.OK_STATUS;
  }

  public void cleanup( IProgressMonitor monitor ) {
  }

  /**
   * Fixed work estimate of 4 reported to the caller.
   */
  public int getWorkEstimate() {
    return 4;
  }

}
