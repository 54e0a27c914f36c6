/*
 * Text keys for the web server settings page: a title, a message, labels and error messages for
 * host name, port and web root, the browse prompt, and a web content directory error. Each TextKey
 * is tied to its resource name by KeyMeta, and the interface also inherits the keys of
 * CommonWebServerSettingsKeys.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.server.delivery.processor.CommonWebServerSettingsKeys;

public interface ConfigureWebServerSettingsKeys extends CommonWebServerSettingsKeys {

	/**
	 * Constants in an interface are implicitly public static final, so each key is one shared
	 * instance.
	 */
	@KeyMeta( name="configure.web.server.settings.title" )
	public TextKey TITLE = new TextKey();

	@KeyMeta( name="configure.web.server.settings.message" )
	public TextKey MESSAGE = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.hostname.label" )
	public TextKey HOSTNAME_LABEL = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.hostname.error.message" )
	public TextKey HOSTNAME_ERROR = new TextKey();	

	@KeyMeta( name="configure.web.server.settings.port.label" )
	public TextKey PORT_NUMBER = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.port.error.message" )
	public TextKey PORT_ERROR = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.web.root.label" )
	public TextKey WEB_ROOT_LABEL = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.web.root.error.message" )
	public TextKey WEB_ROOT_ERROR_MESSAGE = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.web.root.browse.message" )
	public TextKey WEB_ROOT_BROWSE_MESSAGE = new TextKey();
	
	@KeyMeta( name="configure.web.server.settings.web.root.browse" )
	public TextKey WEB_ROOT_BROWSE = new TextKey();

	@KeyMeta( name = "configure.web.server.settings.web.content.directory.exist.error" )
	public TextKey WEB_CONTENT_DIRECTORY_EXIST_ERROR = new TextKey();

}
