/*
 * Key-value store of untyped data that a typed context receives in init.
 */
package com.privavik.pulse.installer.context;

public interface IInstallerContextData {

	Object getData(String key);

	void setData(String key, Object value);
}
