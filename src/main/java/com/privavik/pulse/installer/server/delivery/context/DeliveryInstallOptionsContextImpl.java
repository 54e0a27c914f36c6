/*
 * Records two install flags, install as a service and skip launch, as Boolean values in the
 * inherited key-value store, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryInstallOptionsContextImpl extends TypedContext implements IDeliveryInstallOptionsContext {

    private static final String AS_SERVICE = "as_service";
    private static final String SKIP_LAUNCH = "skip_launch";

    public DeliveryInstallOptionsContextImpl() {
    }

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void setInstallAsService(boolean installAsService) {
        data.setData(AS_SERVICE, new Boolean(installAsService));
    }

    /**
     * Returns the stored Boolean without a default, so a null stored value reaches the caller as
     * null.
     */
    public Boolean isInstallAsService() {
        return (Boolean)data.getData(AS_SERVICE);
    }

	public void setSkipLaunch(boolean skipLaunch) {
		data.setData(SKIP_LAUNCH, new Boolean(skipLaunch));		
	}

	/**
	 * Unlike isInstallAsService, this maps a null stored value to false so the primitive return
	 * never unboxes a null.
	 */
	public boolean isSkipLaunch() {
		Boolean data = (Boolean) this.data.getData(SKIP_LAUNCH);
		
		if (data == null) {
			return false;
		}
		
		return data;
	}

}
