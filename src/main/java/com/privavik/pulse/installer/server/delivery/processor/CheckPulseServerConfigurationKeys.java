/*
 * Declares the configuration keys for the user-facing error texts of the server host and port
 * check, each tied by KeyMeta to a key name. CheckPulseServerConfigurationProcessor.describeError
 * picks among them by the type of failure.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckPulseServerConfigurationKeys extends ConsumedKeySet {

	@KeyMeta(name = "check.pulse.server.configuration.error.invalid.hostname")
	public static final TextKey ERROR_INVALID_HOSTNAME = new TextKey();
	
	/**
	 * This text is used for any IOException that describeError has not matched earlier, including
	 * a failure to bind the server socket.
	 */
	@KeyMeta(name = "check.pulse.server.configuration.error.port.in.use")
	public static final TextKey ERROR_PORT_IN_USE = new TextKey();
	
	@KeyMeta(name = "check.pulse.server.configuration.error.localhost.invalid")
	public static final TextKey ERROR_LOCALHOST_INVALID = new TextKey();
	
	@KeyMeta(name = "check.pulse.server.configuration.error.hostname.is.not.local")
	public static final TextKey ERROR_HOSTNAME_IS_NOT_LOCAL = new TextKey();
	
	@KeyMeta(name = "check.pulse.server.configuration.error.unable.connect.hostname")
	public static final TextKey ERROR_UNABLE_CONNECT_HOSTNAME = new TextKey();
	
}
