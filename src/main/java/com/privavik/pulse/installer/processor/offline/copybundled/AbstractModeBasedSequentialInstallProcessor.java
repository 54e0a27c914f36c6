/*
 * Re-declares the mode filter and the base-directory lookup abstract, so every concrete subclass
 * must supply both instead of inheriting the install-only defaults.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import java.io.File;

public abstract class AbstractModeBasedSequentialInstallProcessor extends SequentialFootprintInstallProcessor {

	@Override
	protected abstract boolean acceptsMode(String mode);

	@Override
	protected abstract File getBaseDirectory(String variable);
}
