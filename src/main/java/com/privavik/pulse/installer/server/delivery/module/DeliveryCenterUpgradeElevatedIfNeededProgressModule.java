/*
 * Builds the progress page for a Delivery Center upgrade, choosing the elevated page only when
 * this run needs it. The constructor passes the upgrade progress title, message and description
 * keys to ElevatedProgressModule. createProgressPage gives titleMessageID, subtitleMessageID and
 * descriptionMessageID to the chosen page, and needsElevation makes the choice.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.elevation.ElevatedProgressModule;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressPage;
import com.privavik.pulse.installer.module.ui.progress.GenericProgressPage;
import com.privavik.pulse.installer.module.ui.progress.UpgradeProgressKeys;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse2.common.util.OSServices;

import org.eclipse.core.runtime.Platform;

/**
 * A progress module that uses an elevated progress page when OS elevation is
 * needed on Vista and higher because a service is to be upgraded.
 * 
 * @see IDeliveryInstallOptionsContext#isInstallAsService()
 */
@ConfigurationConsumer(UpgradeProgressKeys.class)
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer(IDeliveryInstallOptionsContext.class)
public class DeliveryCenterUpgradeElevatedIfNeededProgressModule extends
		ElevatedProgressModule {
	public DeliveryCenterUpgradeElevatedIfNeededProgressModule() {
		super(UpgradeProgressKeys.TITLE, UpgradeProgressKeys.MESSAGE,
				UpgradeProgressKeys.DESCRIPTION);
	}

	@Override
	protected AbstractProgressPage createProgressPage() {
		// The elevated page also receives this module; the generic page receives only the three
		// message IDs.
		if (needsElevation()) {
			return new ElevatedProgressPage(this, titleMessageID,
					subtitleMessageID, descriptionMessageID);
		} else {
			return new GenericProgressPage(titleMessageID, subtitleMessageID,
					descriptionMessageID);
		}
	}

	private boolean needsElevation() {
		// Elevation requires that installAsService is TRUE (null counts as false), that Platform
		// reports win32, and that OSServices reports Vista or higher without administrator rights.
		// For example, a service upgrade on another OS yields false.
		Boolean installAsService = getContextProvider()
				.getContext(IDeliveryInstallOptionsContext.class).isInstallAsService();
		if (installAsService != null
				&& installAsService) {
			if ("win32".equals(Platform.getOS())) {
				if (OSServices
						.isVistaOrHigherAndNotRunningAsAdministrator()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getPrimaryBundle() {
		// Names the delivery installer bundle as this module's primary bundle.
		return "com.privavik.pulse.installer.server.delivery";
	}
}
