/*
 * Declares configuration keys, each bound by @KeyMeta to a named configuration entry, for the
 * schema name used in JDBC URLs of MySQL, PostgreSQL and Oracle databases.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CommonJDBCUrlKeys
		extends
			ConsumedKeySet
{

	@KeyMeta( name = "common.jdbc.url.schema.name.mysql" )
	TextKey JDBC_MYSQL_SCHEMA_NAME = new TextKey();
	@KeyMeta( name = "common.jdbc.url.schema.name.postgres" )
	TextKey JDBC_POSTGRES_SCHEMA_NAME = new TextKey();
	@KeyMeta( name = "common.jdbc.url.schema.name.oracle" )
	TextKey JDBC_ORACLE_SCHEMA_NAME = new TextKey();
	
}
