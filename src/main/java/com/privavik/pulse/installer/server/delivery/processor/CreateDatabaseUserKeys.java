/*
 * Declares the configuration keys for the database user name, its password and the error message
 * of the database user creation step.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CreateDatabaseUserKeys
	extends
	ConsumedKeySet
{

	@KeyMeta( name = "pulse.server.create.database.user.name" )
	TextKey USER_NAME = new TextKey();
	@KeyMeta( name = "pulse.server.create.database.user.password" )
	TextKey USER_PASSWORD = new TextKey();
	@KeyMeta( name = "pulse.server.create.database.user.error.message" )
	TextKey ERROR_MESSAGE = new TextKey();
	
}
