/*
 * Drops the PULSE2 database through a fresh connection to the server rather than to that database,
 * reporting four steps of progress. Any failure is logged as severe and swallowed, so callers
 * cannot learn from the call whether the drop succeeded. Progress is always marked done.
 */
package com.privavik.pulse.installer.server.delivery.common;

import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.internal.Activator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class RemoveDatabaseUtil {
    static final String DROP_DATABASE_PULSE2 = "DROP DATABASE PULSE2;"; //$NON-NLS-1$
    
    public static void removeDatabase(IProgressMonitor monitor, 
	    IDatabaseConnectionSettingsContext settings, IDatabaseConnectionContext connectionCtx,
    	    String userName, String password) {
	SubMonitor progress = SubMonitor.convert(monitor, 4);
	Connection conToRemove = null;
	Statement stmt = null;
	try {
	    try {
		Class.forName(settings.getJdbcDriver(), true, Activator.class.getClassLoader());
		progress.worked(1);
		String serverUrl = settings.getConnectionURL();
		String port = settings.getPort();
		serverUrl = serverUrl.substring(0, serverUrl
			.lastIndexOf(port)
			+ port.length() + 1) + (settings.getDatabaseType() == DatabaseType.POSTGRESQL ? "postgres" : "");
		String user = null, pwd = null;
		if (settings.getDatabaseType() != DatabaseType.POSTGRESQL) {
		    user = settings.getUserName();
		    pwd = settings.getPassword();
		} else {
		    // use the supplied credentials and release the current connection
		    user = userName;
		    pwd = password;
		    // PostgreSQL refuses to drop a database that still has open sessions, so this
		    // connection must be closed before the drop.
		    connectionCtx.getConnection().close();
		}

		progress.worked(1);

		conToRemove = DriverManager.getConnection(serverUrl, user,
			pwd);
		stmt = conToRemove.createStatement();
		progress.worked(1);

		if (settings.getDatabaseType() == DatabaseType.POSTGRESQL) {
		    stmt.execute(DROP_DATABASE_PULSE2.toLowerCase());
		} else {
		    stmt.execute(DROP_DATABASE_PULSE2);
		}
		// After a successful drop the new connection replaces the context's connection. It is
		// nulled so the finally block does not close it.
		connectionCtx.setConnection(conToRemove);
		conToRemove = null;

		progress.worked(1);
	    } finally {
		if (stmt != null) {
		    stmt.close();
		}
		if (conToRemove != null) {
		    conToRemove.close();
		}
	    }
	} catch (Exception dex) {
	    InstallLog
		    .install()
		    .log(
			    Level.SEVERE,
			    "Could not drop PULSE2 schema",
			    dex);
	} finally {
	    progress.done();
	}
    }
}
