/*
 * Opens the system browser at the server's first-steps admin page, with host and port taken from
 * the server settings context, then lets the installer sequence go on whether or not the browser
 * could be launched.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({IPulseServerSettingsContext.class })
public class DeliveryServerDisplayPackages extends Processor{

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		try {
			IPulseServerSettingsContext context = getContextProvider().getContext(IPulseServerSettingsContext.class);
			BrowserServices.openURL(new URI("http",
					null,
					context.getHostname(),
					context.getPort().intValue(),
					"/admin/firststeps/",
					null,
					null).toURL());
		} catch (Exception ex) {			
			// catch and log any error
			Logger.getLogger(getClass().getName()).log(Level.INFO, "Can not launch browser", ex);
		}
		// Reached after success and after a logged failure alike, so a missing browser never halts
		// installation.
		return SequenceResult.createNext();
	}
}
