/*
 * Creates, checks and drops login users for MySQL, Oracle and PostgreSQL by filling SQL templates
 * with MessageFormat and running them as plain statements on the caller's connection. Values pass
 * through quoteLiteral or quoteIdentifier before substitution. Each public method switches on the
 * database type, and a type without a case does nothing, so checkCreateUserPrivilege then returns
 * false.
 */
package com.privavik.pulse.installer.server.delivery.common;

import com.privavik.pulse.installer.server.delivery.context.DatabaseType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Locale;

public class DatabaseUserHelper {
	
	/**
	 * A doubled apostrophe is MessageFormat's escape for one literal quote. With user bob, host
	 * localhost and password x the result is CREATE USER 'bob'@'localhost' IDENTIFIED BY 'x';.
	 */
	private static final String CREATE_USER_MYSQL = "CREATE USER ''{0}''@''{1}'' IDENTIFIED BY ''{2}'';";
	
	private static final String GRANT_USER_MYSQL = "GRANT ALL ON {0}.* TO ''{1}''@''{2}'';";

	private static final String CREATE_USER_ORACLE = "CREATE USER {0} IDENTIFIED BY \"{1}\" DEFAULT TABLESPACE SYSTEM QUOTA UNLIMITED ON SYSTEM";

	private static final String GRANT_USER_ORACLE = "GRANT CREATE SESSION, GRANT ANY PRIVILEGE TO {0}";
	
	private static final String CREATE_USER_PRIVILEGE_MYSQL = "SELECT CREATE_USER_PRIV FROM MYSQL.USER WHERE USER = ''{0}'' AND HOST = ''{1}''";
	
	private static final String CREATE_USER_PRIVILEGE_ORACLE = "SELECT * FROM DBA_ROLE_PRIVS A WHERE (A.GRANTEE=''{0}'' and A.GRANTED_ROLE=''DBA'')"; //grantee is the name of the user.
	
	private static final String DROP_USER_MYSQL = "DROP USER ''{0}''@''{1}'';";
	
	private static final String DROP_USER_ORACLE = "DROP USER {0} CASCADE";

	private static final String DROP_USER_POSTGRES = "drop user {0};";

	private static final String CREATE_USER_POSTGRESQL = "CREATE USER {0} WITH PASSWORD ''{1}'';";
	
	private static final String GRANT_PRIVILEGES_POSTGRESQL = "GRANT ALL PRIVILEGES ON DATABASE {0} to {1}";
	
	/**
	 * This query runs without MessageFormat, so its single-quoted literals reach the server
	 * unchanged. checkCreateUserPrivilege reads its userName and Attributes aliases.
	 */
	private static final String CREATE_USER_PRIVILEGE_POSTGRESQL = "SELECT u.usename AS \"userName\", u.usesysid AS \"userId\", CASE WHEN u.usesuper AND u.usecreatedb THEN CAST('superuser, createdatabase' AS pg_catalog.text) WHEN u.usesuper THEN CAST('superuser' AS pg_catalog.text)  WHEN u.usecreatedb THEN CAST('createdatabase' AS pg_catalog.text) ELSE CAST('' AS pg_catalog.text) END AS \"Attributes\" FROM pg_catalog.pg_user u ORDER BY 1;";
	
	private static final String DEFAULT_SEARCH_PATH_POSTGRESQL = "ALTER USER {0} SET SEARCH_PATH TO {1}";
	
	public static void createUser(Connection connection, String userName, String password, String host, String database, DatabaseType dbType) throws SQLException{
		switch(dbType){
		case MYSQL:
			createMySqlUser(connection, userName, host, password, database);
			break;
		case ORACLE:
			createOracleUser(connection, userName, password, host, database);
			break;
		case POSTGRESQL:
				createPostgresUser(connection, userName, host, password, database);
			break;
		}
	}

	/**
	 * Creates the user, grants it all privileges on the database, then sets its search path to a
	 * schema named like the database. Every name goes through quoteIdentifier and so is
	 * lower-cased.
	 */
	private static void createPostgresUser(Connection connection, String userName, String host, String password, String database) throws SQLException {
		String createSql = MessageFormat.format(CREATE_USER_POSTGRESQL,
				quoteIdentifier(userName, DatabaseType.POSTGRESQL), quoteLiteral(password, DatabaseType.POSTGRESQL));
		Statement statement = connection.createStatement();
		statement.execute(createSql);
		statement.close();
		
		statement = connection.createStatement();
		createSql = MessageFormat.format(GRANT_PRIVILEGES_POSTGRESQL,
				quoteIdentifier(database, DatabaseType.POSTGRESQL), quoteIdentifier(userName, DatabaseType.POSTGRESQL));
		statement.execute(createSql);
		statement.close();
		
		statement = connection.createStatement();
		createSql = MessageFormat.format(DEFAULT_SEARCH_PATH_POSTGRESQL,
				quoteIdentifier(userName, DatabaseType.POSTGRESQL), quoteIdentifier(database, DatabaseType.POSTGRESQL));
		statement.execute(createSql);
		statement.close();
	}
	
	private static void createMySqlUser(Connection connection, String userName, String host, String password, String database) throws SQLException {
		String createSql = MessageFormat.format(CREATE_USER_MYSQL, quoteLiteral(userName, DatabaseType.MYSQL),
				quoteLiteral(host, DatabaseType.MYSQL), quoteLiteral(password, DatabaseType.MYSQL));
		Statement statement = connection.createStatement();
		statement.execute(createSql);
		statement.close();
		
		statement = connection.createStatement();
		createSql = MessageFormat.format(GRANT_USER_MYSQL, quoteIdentifier(database, DatabaseType.MYSQL),
				quoteLiteral(userName, DatabaseType.MYSQL), quoteLiteral(host, DatabaseType.MYSQL));
		statement.execute(createSql);
		statement.close();
	}

	/**
	 * The password sits inside double quotes, so only its double quotes are doubled. The user name
	 * is upper-cased by quoteIdentifier.
	 */
	private static void createOracleUser(Connection connection, String userName, String password, String host, String database) throws SQLException {
		String createSql = MessageFormat.format(CREATE_USER_ORACLE, quoteIdentifier(userName, DatabaseType.ORACLE),
				password.replace("\"", "\"\""), host);
		Statement statement = connection.createStatement();
		statement.execute(createSql);
		statement.close();
		
		statement = connection.createStatement();
		createSql = MessageFormat.format(GRANT_USER_ORACLE, quoteIdentifier(userName, DatabaseType.ORACLE), database, host);
		statement.execute(createSql);
		statement.close();
	}

	public static boolean checkCreateUserPrivilege(Connection connection,
			String newUserName, String host, DatabaseType dbType) throws SQLException {
		boolean hasCreateUserPrivilege = false;
		
		switch(dbType){
		case MYSQL:
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(MessageFormat.format(CREATE_USER_PRIVILEGE_MYSQL,
					quoteLiteral(newUserName, DatabaseType.MYSQL), quoteLiteral(host, DatabaseType.MYSQL)));
			// No matching row gives null and therefore false; only the exact value Y counts.
			String grant = rs.next() ? rs.getString(1) : null;
			rs.close();
			stmt.close();
			
			hasCreateUserPrivilege = "Y".equals(grant);
			break;
		case ORACLE:
			stmt = connection.createStatement();
			// The name is upper-cased to match the form createOracleUser stores. Any row showing
			// the DBA role granted counts as the privilege.
			rs = stmt.executeQuery(MessageFormat.format(CREATE_USER_PRIVILEGE_ORACLE,
					quoteLiteral(newUserName.toUpperCase(Locale.ENGLISH), DatabaseType.ORACLE)));
			hasCreateUserPrivilege = rs.next();
			stmt.close();
			
			break;
		case POSTGRESQL:
			stmt = connection.createStatement();
			rs = stmt.executeQuery(CREATE_USER_PRIVILEGE_POSTGRESQL);
			String name = null;
			String attributes = null;
			
			// Compares every user name exactly and stops at the first match whose attributes
			// include superuser; createdatabase alone gives false.
			while(rs.next()){
				name = rs.getString("userName");
				if(name != null && newUserName.equals(name)){
					attributes = rs.getString("Attributes");
					if(attributes != null && attributes.contains("superuser")){
						hasCreateUserPrivilege = true;
						break;
					}
				}
			}
			stmt.close();
			
			break;
		}
		
		return hasCreateUserPrivilege;
	}
	
	public static void deleteUser(Connection connection, String user, String host, DatabaseType dbType) throws SQLException{
		switch(dbType){
		case MYSQL:
			Statement statement = connection.createStatement();
			statement.execute(MessageFormat.format(DROP_USER_MYSQL, quoteLiteral(user, DatabaseType.MYSQL),
					quoteLiteral(host, DatabaseType.MYSQL)));
			statement.close();
			break;
		case ORACLE:
			statement = connection.createStatement();
			statement.execute(MessageFormat.format(DROP_USER_ORACLE, quoteIdentifier(user, DatabaseType.ORACLE)));
			statement.close();
			break;
		case POSTGRESQL:
			statement = connection.createStatement();
			statement.execute(MessageFormat.format(DROP_USER_POSTGRES, quoteIdentifier(user, DatabaseType.POSTGRESQL)));
			statement.close();
			break;
		}
	}

	/**
	 * Returns the escaped text without surrounding quotes, which the templates supply. For MySQL,
	 * backslashes are doubled first, then every apostrophe is doubled, so O'Brien becomes
	 * O''Brien. A null input stays null, and MessageFormat prints it as null.
	 */
	private static String quoteLiteral(String value, DatabaseType dbType) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		if (dbType == DatabaseType.MYSQL) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}

	/**
	 * Wraps the name in the database's identifier quotes and doubles any such quote inside it.
	 * Pulse becomes `Pulse` on MySQL, "PULSE" on Oracle and "pulse" on PostgreSQL.
	 */
	private static String quoteIdentifier(String name, DatabaseType dbType) {
		if (name == null) {
			return null;
		}
		if (dbType == DatabaseType.MYSQL) {
			return "`" + name.replace("`", "``") + "`";
		} else if (dbType == DatabaseType.ORACLE) {
			return "\"" + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
		} else if (dbType == DatabaseType.POSTGRESQL) {
			return "\"" + name.toLowerCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
		}
		return name;
	}
}
