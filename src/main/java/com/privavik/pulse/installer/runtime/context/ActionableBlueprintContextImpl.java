/*
 * Exposes the installation being acted on as a blueprint, rebuilt on every call from the profile
 * that the profile context reports, so it follows later changes of the base directory.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The installation the installer acts on: the profile of the base directory, null without one.
 */
public class ActionableBlueprintContextImpl extends TypedContext implements IActionableBlueprintContext {


	@Override
	public ClientBlueprint getActionableBlueprint() {
		IProfile profile = provider.getContext(IProfileP2Context.class).getProfile();
		// A null profile means no base directory has been chosen yet.
		return profile == null ? null : new ClientBlueprint(profile);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
