/*
 * Typed context contract for setting and reading back a local hostname string.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface ILocalHostnameContext extends ITypedContext {
	String getHostname();
	void setHostname(String hostname);
}
