/*
 * Typed context contract for setting and reading back a JDBC Connection.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

import java.sql.Connection;

public interface IDatabaseConnectionContext extends ITypedContext {
	public void setConnection(Connection connection);
	
	public Connection getConnection();
}
