/*
 * Boolean configuration key that marks the server as private-label.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;

public interface ServerTypeKeys extends ConsumedKeySet {
	
	@KeyMeta(name = "pulse.server.private.label")
	public BooleanKey PRIVATELABEL = new BooleanKey();

}
