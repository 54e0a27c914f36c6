/*
 * Progress module for validating the web server settings. All run logic comes from
 * AbstractProgressModule, and the constructor only hands over the three text keys. The class also
 * consumes the common server verification keys and is annotated ModuleOn with required set to
 * fatal-error.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer( { IGUIContainer.class } )
@ConfigurationConsumer( { ValidateWebServerSettingsKeys.class, CommonServerVerificationKeys.class} )
@ModuleOn (required="fatal-error")
public class ValidateWebServerSettingsModule extends
		AbstractProgressModule {
	public ValidateWebServerSettingsModule() {
		super(ValidateWebServerSettingsKeys.TITLE,
				ValidateWebServerSettingsKeys.SUBTITLE, 
				ValidateWebServerSettingsKeys.MESSAGE);
	}

}
