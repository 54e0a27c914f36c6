/*
 * Four TextKey constants under the toc.html prefix, naming the table-of-contents page title and
 * the section headings for configuration files, installers and sites.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** List of keys consumed for the table of contents
 */
public interface PrepareTOCKeys extends ConsumedKeySet {
	
	@KeyMeta(name="toc.html.title")
	public TextKey HTML_TITLE = new TextKey();
	
	@KeyMeta(name="toc.html.configuration.files.title")
	public TextKey CONFIGURATION_TITLE = new TextKey();
	
	@KeyMeta(name="toc.html.installer.files.title")
	public TextKey INSTALLERS_TITLE = new TextKey();
	
	@KeyMeta(name="toc.html.sites.files.title")
	public TextKey SITES_TITLE = new TextKey();
}
