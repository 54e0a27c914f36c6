/*
 * Turns the configured bundled license text into the installer's applicable license set. It reads
 * the text from the configuration context under the delivery.server.license key, wraps it in one
 * License, and hands a one-element set to the applicable-licenses context.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer(IConfigurationContext.class)
@ContextProvider(IApplicableLicensesContext.class)
@ConfigurationConsumer(DeliveryServerLoadBundledLicenseKeys.class)
public class DeliveryServerLoadBundledLicenseProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		License license = new License();
		// The text is used as returned; no null or empty check is made here before it becomes the
		// license text.
		license.setText(((IConfigurationContext) getContextProvider().getContext(IConfigurationContext.class)).get(DeliveryServerLoadBundledLicenseKeys.LICENSE));
		
		Set<License> licenses = new HashSet<License>();
		licenses.add(license);
		
		((IApplicableLicensesContext) getContextProvider().getContext(IApplicableLicensesContext.class)).setApplicableLicenses(licenses);
		
		// Always moves on to the next step; this processor has no skip or failure result.
		return SequenceResult.createNext();
	}

}
