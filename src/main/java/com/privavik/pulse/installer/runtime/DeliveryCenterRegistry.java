/*
 * Records installation directories by id in a properties file under the user's home directory.
 * Every operation reads the whole file and, when changing it, writes the whole file back. The
 * methods are synchronized on the single instance, so calls within this process do not interleave
 * a read and a write.
 */
package com.privavik.pulse.installer.runtime;

import java.io.File;
import java.io.IOException;

import com.privavik.pulse2.common.util.SortedProperties;

/**
 * Where the installed products are, by id, kept in a properties file in the user's home.
 */
public final class DeliveryCenterRegistry {

	/**
	 * The id under which the server's directory is stored; getServerInstallationPath reads only
	 * this key.
	 */
	private static final String SERVER_ID = "delivery.center.server";
	private static final DeliveryCenterRegistry INSTANCE = new DeliveryCenterRegistry();

	private DeliveryCenterRegistry() {
	}

	public static DeliveryCenterRegistry getInstance() {
		return INSTANCE;
	}

	private File getFile() {
		return new File(OSServices.getUserHome(), ".privavik/delivery-center.properties");
	}

	private SortedProperties read() throws IOException {
		SortedProperties entries = new SortedProperties();
		// A missing file reads as no entries, so the first setInstallationPath creates it.
		if (getFile().isFile()) {
			entries.load(getFile());
		}
		return entries;
	}

	private void write(SortedProperties entries) throws IOException {
		File file = getFile();
		// Creates the parent directory on the first write.
		if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
			throw new IOException("Cannot create " + file.getParentFile());
		}
		entries.save(file, "Delivery Center installations");
	}

	/**
	 * The installed server's directory, or null when none is registered.
	 */
	public synchronized File getServerInstallationPath() throws IOException {
		String path = read().getProperty(SERVER_ID);
		return path == null ? null : new File(path);
	}

	public synchronized void setInstallationPath(String guid, File path) throws IOException {
		SortedProperties entries = read();
		// Stored as an absolute path, so a relative File is resolved against the working directory
		// at the time of the call.
		entries.setProperty(guid, path.getAbsolutePath());
		write(entries);
	}

	public synchronized void removeGuid(String guid) throws IOException {
		SortedProperties entries = read();
		// The file is rewritten only when the id was present.
		if (entries.remove(guid) != null) {
			write(entries);
		}
	}
}
