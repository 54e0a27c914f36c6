package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDatabaseConnectionSettingsContext extends ITypedContext {
	/**
	 * Returns the database type.
	 * @return the type
	 */
	public DatabaseType getDatabaseType();
	public void setDatabaseType(DatabaseType type);

	/**
	 * Returns the hostname for the database.
	 * @return the hostname
	 */
	public String getHostname();
	public void setHostname(String hostname);
	
	/**
	 * Returns the port that the database is running on.
	 * @return the port
	 */
	public String getPort();
	public void setPort(String port);
	
	/**
	 * The full JDBC URL is stored apart from hostname and port, so setting one does not update the
	 * others.
	 */
	public String getConnectionURL();
	public void setConnectionURL(String url);
	
	/**
	 * Returns the user name to be used when connecting to the database.
	 * @return the user name
	 */
	public String getUserName();
	public void setUserName(String userName);
	
	/**
	 * Returns the password by which to verify the {@link #getUserName()}
	 * @return the password
	 */
	public String getPassword();
	public void setPassword(String password);

	/**
	 * The driver class name is derived from the database type.
	 */
	public String getJdbcDriver();

	public void setSchemaName(String name);
	public String getSchemaName();

	/**
	 * The error flag and message are stored independently, so changing one leaves the other as it
	 * was.
	 */
	public void setHasConnectionError(Boolean value);
	public Boolean getHasConnectionError();
	
	public void setConnectionErrorMessage(String message);
	public String getConnectionErrorMessage();
}
