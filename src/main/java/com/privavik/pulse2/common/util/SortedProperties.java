/*
 * Properties with load and save helpers for files, whose entrySet is rebuilt in sorted order so a
 * stored file lists its keys in a stable alphabetical order.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that are written with their keys in sorted order.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public void load(File file) throws IOException {
		// Properties.load(InputStream) reads the file as ISO 8859-1 with escapes.
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	public void save(File file, String comments) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, comments);
		}
	}

	// Properties.store writes the entries in the order of entrySet().
	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		// Keys are compared by their String.valueOf form, so "a.b" sorts before "b". The set is a
		// fresh copy, and removing from it leaves the properties unchanged.
		Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing(e -> String.valueOf(e.getKey())));
		sorted.addAll(super.entrySet());
		return sorted;
	}
}
