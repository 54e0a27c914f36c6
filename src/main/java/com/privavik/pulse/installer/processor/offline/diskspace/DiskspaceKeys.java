/*
 * Configuration keys read by the disk space check: a padding in bytes and the message pattern
 * shown when space is short, each named through KeyMeta.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DiskspaceKeys extends ConsumedKeySet {

	/** Safety margin in bytes. */
	@KeyMeta(name = "diskspace.padding")
	IntegerKey DISKSPACE_PADDING = new IntegerKey();

	/** Pattern: {0} required MB, {1} free MB, {2} the checked location. */
	@KeyMeta(name = "diskspace.error.insufficient")
	TextKey ERROR_INSUFFICIENT_DISKSPACE = new TextKey();
}
