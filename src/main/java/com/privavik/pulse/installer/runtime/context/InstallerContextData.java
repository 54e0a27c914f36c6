/*
 * A string-keyed value store whose every access is synchronized on the instance, so threads see
 * consistent values.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.IInstallerContextData;

import java.util.HashMap;
import java.util.Map;

public class InstallerContextData implements IInstallerContextData {

	private final Map<String, Object> values = new HashMap<String, Object>();

	@Override
	public synchronized Object getData(String key) {
		return values.get(key);
	}

	@Override
	public synchronized void setData(String key, Object value) {
		values.put(key, value);
	}

	public synchronized Map<String, Object> getValues() {
		// Returns a copy, so callers can iterate it while others keep writing.
		return new HashMap<String, Object>(values);
	}
}
