/*
 * Typed context contract that adds content file descriptions one at a time and returns them in a
 * map keyed by URL.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

import java.net.URL;
import java.util.Map;

public interface IListHTMLFiles extends ITypedContext {
	void addListURL(URL url, String fileName, String title, String description, FileType type);
	Map<URL, HtmlContentFile> getListURL();
}
