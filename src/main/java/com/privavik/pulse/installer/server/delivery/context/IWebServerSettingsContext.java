/*
 * Typed context contract for web server settings: web root and content directory as Files, URL
 * root and hostname as strings, and the port as an Integer, each with a setter and a getter.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IWebServerSettingsContext extends ITypedContext {

	public void setWebRoot(File webRoot);
	public File getWebRoot();

	public void setUrlRoot(String urlRoot);
	public String getUrlRoot();

	public void setHostname(String hostname);
	public String getHostname();

	public void setPort(Integer port);
	public Integer getPort();
	
	public void setContentDirectory(File contentDirectory);
	public File getContentDirectory();
}
