/*
 * Immutable record of an installer instance, holding a name, an internal version string and an
 * MProfile, all fixed by the constructor; IInstallerInstanceContext hands it out.
 */
package com.privavik.pulse.installer.model;

public class MInstallerInstance {

	private final String name;
	private final String internalVersion;
	private final MProfile profile;

	public MInstallerInstance(String name, String internalVersion, MProfile profile) {
		this.name = name;
		this.internalVersion = internalVersion;
		this.profile = profile;
	}

	public String getName() {
		return name;
	}

	public String getInternalVersion() {
		return internalVersion;
	}

	public MProfile getProfile() {
		return profile;
	}
}
