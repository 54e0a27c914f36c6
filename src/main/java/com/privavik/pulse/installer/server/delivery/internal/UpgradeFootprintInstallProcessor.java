/*
 * Narrows the inherited footprint install to entries whose mode equals "upgrade"; the null-safe
 * equals rejects a null mode, and pulseServerUpgrade runs it in place of the plain footprint step.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.processor.offline.copybundled.SequentialFootprintInstallProcessor;

/**
 * Lays down the new version's server files over an installed server (the footprint's "upgrade" entries).
 */
public class UpgradeFootprintInstallProcessor extends SequentialFootprintInstallProcessor {

	@Override
	protected boolean acceptsMode(String mode) {
		return "upgrade".equals(mode);
	}
}
