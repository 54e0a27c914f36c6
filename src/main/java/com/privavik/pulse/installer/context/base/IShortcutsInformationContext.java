/*
 * Typed context with a single switch that turns shortcut updating on or off.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IShortcutsInformationContext extends ITypedContext {
	void setShortcutUpdatingEnabled(boolean enabled);
}
