/*
 * Wraps one p2 profile, fixed at construction, and hands the same instance back on every request.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * What an installation is made of; its p2 profile names the install folder.
 */
public class ClientBlueprint {

	private final IProfile profile;

	public ClientBlueprint(IProfile profile) {
		this.profile = profile;
	}

	public IProfile getProfile() {
		return profile;
	}
}
