/*
 * Widens the footprint install to also accept entries of mode bundleddb, on top of every mode the
 * parent processor accepts.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.processor.offline.copybundled.SequentialFootprintInstallProcessor;

/**
 * Lays down the server together with the bundled database (the footprint's "bundleddb" entries).
 */
public class BundledDatabaseFootprintInstallProcessor extends SequentialFootprintInstallProcessor {

	@Override
	protected boolean acceptsMode(String mode) {
		return super.acceptsMode(mode) || "bundleddb".equals(mode);
	}
}
