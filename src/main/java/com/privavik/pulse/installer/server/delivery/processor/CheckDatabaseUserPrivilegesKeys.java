/*
 * Declares the single text key that holds the error message for
 * CheckDatabaseUserPrivilegesProcessor, bound by its KeyMeta name to a configuration property.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * An interface with configuration keys for
 * {@link CheckDatabaseUserPrivilegesProcessor}
 * 
 */
public interface CheckDatabaseUserPrivilegesKeys extends ConsumedKeySet {

	@KeyMeta(name = "check.database.user.privileges.error.message")
	TextKey ERROR_MESSAGE = new TextKey();

}
