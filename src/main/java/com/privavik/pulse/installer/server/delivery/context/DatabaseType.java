/*
 * Database kinds stored by the settings context, from which getJdbcDriver picks a driver class.
 */
package com.privavik.pulse.installer.server.delivery.context;

public enum DatabaseType {
	MYSQL, ORACLE, POSTGRESQL, DERBY
}
