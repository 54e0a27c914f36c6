package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public final class P2Provider {

	private P2Provider() {
	}

	/**
	 * The running p2 agent, registered as a service in the OSGi framework the installer runs in.
	 */
	public static IProvisioningAgent getAgent() {
		Bundle bundle = FrameworkUtil.getBundle(P2Provider.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context != null) {
			try {
				Collection<ServiceReference<IProvisioningAgent>> refs = context.getServiceReferences(
						IProvisioningAgent.class, "(" + IProvisioningAgent.SERVICE_CURRENT + "=true)");
				if (!refs.isEmpty()) {
					return context.getService(refs.iterator().next());
				}
			} catch (InvalidSyntaxException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("No p2 provisioning agent: p2 repositories can only be handled inside an OSGi framework with the p2 bundles started");
	}
}
