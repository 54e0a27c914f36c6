/*
 * The two engine options, BUNDLED and INSTALLED, that the engine option context stores.
 */
package com.privavik.pulse.installer.server.delivery.context;

import java.io.Serializable;

public enum DatabaseEngine implements Serializable  {
	BUNDLED, INSTALLED
}
