/*
 * Declares the keys of the server configuration step: the error message shown when the launcher
 * INI cannot be rewritten, and configuration file names for the default, Oracle, PostgreSQL and
 * Derby setups.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigureServerConfKeys
	extends
	ConsumedKeySet
{

	@KeyMeta( name = "configure.server.conf.error.message" )
	TextKey ERROR_MESSAGE = new TextKey();
	/**
	 * getServerConfigFile uses this name for the MYSQL database type.
	 */
	@KeyMeta( name = "configure.server.default.conf.file.name" )
	TextKey DEFAULT_CONFIG_FILE_NAME = new TextKey();
	@KeyMeta( name = "configure.server.oracle.conf.file.name" )
	TextKey ORACLE_CONFIG_FILE_NAME = new TextKey();
	@KeyMeta( name = "configure.server.postgres.conf.file.name" )
	TextKey POSTGRES_CONFIG_FILE_NAME = new TextKey();
	@KeyMeta( name = "configure.server.derby.conf.file.name" )
	TextKey DERBY_CONFIG_FILE_NAME = new TextKey();
	
}
