/*
 * Declares one consumed configuration key, the image named server.verification.error.image.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;

public interface CommonServerVerificationKeys extends ConsumedKeySet {
	
	@KeyMeta(name="server.verification.error.image")
	ImageKey ERROR_IMAGE = new ImageKey();

}
