/*
 * Keeps web server settings in the inherited keyed data store under fixed keys: the web root and
 * content directories as File objects, the URL root and hostname as strings, and the port as an
 * Integer. Each setter writes one entry and the matching getter casts it back. A value of another
 * type under the same key would fail with a ClassCastException on read. validate always reports
 * OK, so nothing is range-checked here.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WebServerSettingsContextImpl extends TypedContext implements IWebServerSettingsContext {
	private final String WEB_ROOT = "web_root";
	private final String CONTENT = "content";
	private final String URL_ROOT = "url_root";
	private final String HOSTNAME = "web_hostname";
	private final String PORT = "web_port";

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public void setWebRoot(File webRoot) {
		data.setData(WEB_ROOT, webRoot);
	}

	@Override
	public File getWebRoot() {
		return (File) data.getData(WEB_ROOT);
	}

	@Override
	public void setUrlRoot(String urlRoot) {
		data.setData(URL_ROOT, urlRoot);
	}

	@Override
	public String getUrlRoot() {
		return (String) data.getData(URL_ROOT);
	}

	@Override
	public void setHostname(String hostname) {
		data.setData(HOSTNAME, hostname);
	}

	@Override
	public String getHostname() {
		return (String) data.getData(HOSTNAME);
	}

	@Override
	public void setPort(Integer port) {
		data.setData(PORT, port);
	}

	/**
	 * The port is an Integer here, while ConfigureBundledDatabasePage gives the database
	 * connection context its port as a String.
	 */
	@Override
	public Integer getPort() {
		return (Integer) data.getData(PORT);
	}
	
	@Override
	public void setContentDirectory(File contentDirectory) {
		data.setData(CONTENT, contentDirectory);
	}

	@Override
	public File getContentDirectory() {
		return (File) data.getData(CONTENT);
	}
	
	
}
