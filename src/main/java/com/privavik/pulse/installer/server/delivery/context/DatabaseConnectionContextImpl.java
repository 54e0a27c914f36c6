/*
 * Holds a JDBC Connection in the inherited key-value store so it can be read back later, and
 * validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import java.sql.Connection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DatabaseConnectionContextImpl extends TypedContext implements IDatabaseConnectionContext {
	
	/**
	 * The key under which the connection is stored, shared by both the getter and the setter.
	 */
	private final String CONNECTION = "db_connection";
	
	public DatabaseConnectionContextImpl() {
	}
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public void setConnection(Connection connection) {
		data.setData(CONNECTION, connection);
	}

	public Connection getConnection() {
		return (Connection) data.getData(CONNECTION);
	}

}
