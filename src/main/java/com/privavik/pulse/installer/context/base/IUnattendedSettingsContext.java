/*
 * Typed context that returns a setting string for a string key.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IUnattendedSettingsContext extends ITypedContext {
	String getSetting(String key);
}
