/*
 * Accumulates HtmlContentFile entries in a single map kept in the inherited key-value store and
 * keyed by URL, and validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Context that holds the list of HTML content files, keyed by their URL.
 */
public class ListHTMLFiles extends TypedContext implements IListHTMLFiles {

	private final String URLS = "list_urls";

	public ListHTMLFiles() {
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	/**
	 * Takes the stored map, or a new HashMap when none is stored, adds the entry and writes the
	 * map back. A repeated URL replaces the earlier entry.
	 */
	public void addListURL(URL url, String fileName, String title, String description, FileType type) {
		Object data = this.data.getData(URLS);

		Map<URL, HtmlContentFile> map = null;
		if (data == null) {
			map = new HashMap<URL, HtmlContentFile>();
		} else {
			map = (Map) data;
		}

		map.put(url, new HtmlContentFile(url, fileName, title, description, type));

		this.data.setData(URLS, map);
	}

	/**
	 * Without a prior addListURL call, this returns whatever the store holds for the key rather
	 * than an empty map.
	 */
	public Map<URL, HtmlContentFile> getListURL() {
		return (Map<URL, HtmlContentFile>) data.getData(URLS);
	}
}
