/*
 * Answers setting lookups from the properties given at construction, trimming surrounding
 * whitespace from each value.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;

import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The settings of an unattended run, read from a properties file; none in a wizard run.
 */
public class UnattendedSettingsContextImpl extends TypedContext implements IUnattendedSettingsContext {

	private final Properties settings;

	public UnattendedSettingsContextImpl(Properties settings) {
		this.settings = settings;
	}

	@Override
	public String getSetting(String key) {
		String value = settings.getProperty(key);
		// An absent key gives null, while a key set to blanks gives an empty string, so callers
		// can tell the two apart.
		return value == null ? null : value.trim();
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
