/*
 * Declares two configuration keys for the shortcut-configuration step, an integer and an image,
 * each looked up under the fixed name its KeyMeta annotation gives.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;

public interface DeliveryServerConfigureShortcutsKeys extends ConsumedKeySet {

	@KeyMeta(name = "delivery.server.configure.shortcut.system.v.sequence.number")
	IntegerKey SYSTEM_V_SEQUENCE_NUMBER = new IntegerKey();

	@KeyMeta(name = "delivery.server.configure.shortcut.control.script")
	ImageKey CONTROL_SCRIPT = new ImageKey();
}
