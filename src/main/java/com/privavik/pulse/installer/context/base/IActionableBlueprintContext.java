/*
 * Typed context whose only query returns a ClientBlueprint from getActionableBlueprint.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface IActionableBlueprintContext extends ITypedContext {
	ClientBlueprint getActionableBlueprint();
}
