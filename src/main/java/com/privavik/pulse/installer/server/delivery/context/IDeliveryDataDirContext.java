/*
 * Typed context contract for setting and reading back a data directory as a File.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IDeliveryDataDirContext extends ITypedContext {
	public void setDataDir(File dataDir);
	public File getDataDir();
}
