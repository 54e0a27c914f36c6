/*
 * Keeps database connection settings as typed values in the inherited key-value store, and each
 * getter casts back what its setter stored under a shared key constant. It also derives a JDBC
 * driver class name from the stored database type. It records whether connecting failed and the
 * related message. validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DatabaseConnectionSettingsContextImpl extends TypedContext implements
		IDatabaseConnectionSettingsContext {

	/**
	 * Store keys, one per setting, and each getter reads the same key its setter writes.
	 */
	private static final String HOSTNAME = "hostname";
	private static final String PORT = "port";
	private static final String CONNECTION_URL = "url";
	private static final String TYPE =  "type";
	private static final String USER_NAME = "user_name";
	private static final String PASSWORD  = "password";
	private static final String SCHEMA_NAME = "schema_name";
	private static final String CONNECTION_ERROR = "connection_error";
	private static final String CONNECTION_ERROR_MESSAGE = "connection_error_message";
	
	public DatabaseConnectionSettingsContextImpl() {
		
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public String getHostname() {
		return (String) data.getData(HOSTNAME);
	}

	public void setHostname(String hostname) {
		data.setData(HOSTNAME, hostname);
	}

	/**
	 * The port is kept as a String and is not parsed or range-checked here.
	 */
	public String getPort() {
		return (String) data.getData(PORT);
	}

	public void setPort(String port) {
		data.setData(PORT, port);
	}

	public String getConnectionURL() {
		return (String) data.getData(CONNECTION_URL);
	}

	public void setConnectionURL(String url) {
		data.setData(CONNECTION_URL, url);
	}

	public DatabaseType getDatabaseType() {
		return (DatabaseType)data.getData(TYPE);
	}

	public void setDatabaseType(DatabaseType type) {
		data.setData(TYPE, type);
	}

	public String getUserName() {
		return (String) data.getData(USER_NAME);
	}

	public void setUserName(String userName) {
		data.setData(USER_NAME, userName);
	}

	public String getPassword() {
		return (String)data.getData(PASSWORD);
	}

	public void setPassword(String password) {
		data.setData(PASSWORD, password);
	}

	/**
	 * Maps the stored type to a driver class name: ORACLE gives the Oracle driver and POSTGRESQL
	 * the PostgreSQL driver. Any other type leaves the switch through the empty default and
	 * reaches the MySQL driver name returned after it.
	 */
	public String getJdbcDriver() {
		
		switch (getDatabaseType()) {
		case ORACLE:
			return "oracle.jdbc.driver.OracleDriver";
		case POSTGRESQL:
			return "org.postgresql.Driver";
		default:
		} 
		
		return "com.mysql.jdbc.Driver";
	}

	public void setSchemaName(String schemaName) {
		data.setData(SCHEMA_NAME, schemaName);
	}

	public String getSchemaName() {
		return (String) data.getData(SCHEMA_NAME);
	}

	public void setHasConnectionError(Boolean hasError) {
		data.setData(CONNECTION_ERROR, hasError);
	}

	/**
	 * Returns false when the stored flag is null, so callers that unbox the result never receive a
	 * null.
	 */
	public Boolean getHasConnectionError() {
		Boolean data = (Boolean) this.data.getData(CONNECTION_ERROR);
		
		return data == null ? false : data;
	}

	public void setConnectionErrorMessage(String message) {
		data.setData(CONNECTION_ERROR_MESSAGE, message);
	}

	public String getConnectionErrorMessage() {
		return (String) data.getData(CONNECTION_ERROR_MESSAGE);	
	}
}
