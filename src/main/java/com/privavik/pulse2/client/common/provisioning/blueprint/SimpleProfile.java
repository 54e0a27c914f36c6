/*
 * Answers the IProfile calls that need only an id and an install folder. The constructor records
 * the folder's absolute path under IProfile.PROP_INSTALL_FOLDER as the sole property. Every
 * installable-unit view is empty, and both available and query run the given query over an empty
 * iterator, so any query yields an empty result. No provisioning agent is attached.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;

/**
 * A p2 profile known only by its id and install folder; it holds no installable units.
 */
public class SimpleProfile implements IProfile {

	private final String id;
	private final Map<String, String> properties;
	/**
	 * Taken once when the object is built, so every call to getTimestamp returns the same value.
	 */
	private final long timestamp = System.currentTimeMillis();

	public SimpleProfile(String id, File installFolder) {
		this.id = id;
		// Collections.singletonMap is unmodifiable, so getProperties hands out a map callers
		// cannot change; a null installFolder throws here.
		this.properties = Collections.singletonMap(PROP_INSTALL_FOLDER, installFolder.getAbsolutePath());
	}

	public IProvisioningAgent getProvisioningAgent() {
		return null;
	}

	public String getProfileId() {
		return id;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getInstallableUnitProperty(IInstallableUnit iu, String key) {
		return null;
	}

	public Map<String, String> getInstallableUnitProperties(IInstallableUnit iu) {
		return Collections.emptyMap();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public IQueryResult<IInstallableUnit> available(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
		return query(query, monitor);
	}

	public IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
		return query.perform(Collections.<IInstallableUnit> emptyIterator());
	}
}
