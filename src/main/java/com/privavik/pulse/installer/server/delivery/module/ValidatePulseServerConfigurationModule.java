/*
 * Progress module for validating the Pulse server configuration; all run behavior is inherited
 * from AbstractProgressModule. The class supplies its title, subtitle and message keys and
 * consumes the common server verification keys. Its ModuleOn annotation sets required to
 * fatal-error.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer( { IGUIContainer.class } )
@ConfigurationConsumer( { ValidatePulseServerConfigurationKeys.class, CommonServerVerificationKeys.class} )
@ModuleOn (required="fatal-error")
public class ValidatePulseServerConfigurationModule extends
		AbstractProgressModule {
	public ValidatePulseServerConfigurationModule() {
		super(ValidatePulseServerConfigurationKeys.TITLE,
				ValidatePulseServerConfigurationKeys.SUBTITLE, 
				ValidatePulseServerConfigurationKeys.MESSAGE);
	}

}
