/*
 * Stores a data directory as a File under one key in the inherited key-value store and returns it
 * cast back. No existence check is done, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryDataDirContextImpl extends TypedContext implements IDeliveryDataDirContext {
	
	private static final String DATA_DIR = "data_dir";
	
	public DeliveryDataDirContextImpl() {
	}
	
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public void setDataDir(File dataDir) {
		data.setData(DATA_DIR, dataDir);
	}

	public File getDataDir() {
		return (File) data.getData(DATA_DIR);
	}
}
