/*
 * An immutable value holding one content file's URL, name, title, description and FileType, as
 * kept in the ListHTMLFiles map, and it orders by title through compareTo or as a Comparator.
 */
package com.privavik.pulse.installer.server.delivery.context;

import java.net.URL;
import java.util.Comparator;

/**
 * Describes a content file by its URL, file name, title, description and type.
 * Files are ordered by title.
 */
public class HtmlContentFile implements Comparable<HtmlContentFile>, Comparator<HtmlContentFile> {

	private final String fileName;
	private final String title;
	private final String description;
	private final FileType type;
	private final URL url;

	public HtmlContentFile(URL url, String fileName, String title, String description, FileType type) {
		this.url = url;
		this.fileName = fileName;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public FileType getType() {
		return type;
	}

	/**
	 * Orders two files by String.compareTo on their titles, which is case-sensitive, so "Zeta"
	 * sorts before "alpha".
	 */
	public int compare(HtmlContentFile first, HtmlContentFile second) {
		return first.getTitle().compareTo(second.getTitle());
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Uses the same title ordering, but the identical object returns 0 before any titles are
	 * compared.
	 */
	public int compareTo(HtmlContentFile other) {
		if (this == other)
			return 0;

		return this.getTitle().compareTo(other.getTitle());
	}
}
