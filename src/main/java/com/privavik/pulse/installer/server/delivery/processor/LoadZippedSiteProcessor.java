/*
 * Unpacks the site zip into the destination one entry at a time. Each entry name is prefixed with
 * the subclass's parent directory name and checked to resolve inside the destination. It is then
 * passed, with its timestamp, to the inherited file or directory copy. An entry outside the
 * destination throws IOException and stops the loop, leaving already copied entries in place, and
 * the stream is closed in every case.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** Unzip update site to Pulse folder
 */
public abstract class LoadZippedSiteProcessor extends AbstractUpdateSiteProcessor{
	

	@Override
	protected void processSiteCopy(File siteFile, File destination) throws Exception {
		
		// create input stream
		ZipInputStream zipInputStream = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(siteFile)));

		// process entries
		try {
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String entryName = getEntryName(zipEntry);
				checkEntryInsideDestination(entryName, destination);
				if (!zipEntry.isDirectory())
					copyFileEntry(
							entryName, 
							zipEntry.getTime(), 
							destination,
							zipInputStream);
				else copyDirectoryEntry(
							entryName,
							zipEntry.getTime(), 
							destination);
			}
		}
		
		// close input stream
		finally {
			zipInputStream.close();
		}
	}

	// entry path prefixed with the site parent directory
	private String getEntryName(ZipEntry entry) {
		// For example, parent sites and entry plugins/a.jar give sites/plugins/a.jar;
		// toPortableString writes forward slashes.
		String zipPath = getSiteParentDirectoryName()+"/"+entry.getName();
		IPath path = new Path(zipPath);
		return path.toPortableString();
	}

	// entry path must resolve to a location within the destination directory
	private void checkEntryInsideDestination(String entryName, File destination) throws IOException {
		String basePath = destination.getCanonicalPath();
		String targetPath = new File(destination, entryName).getCanonicalPath();
		// Canonical paths resolve any .. segments first, and the trailing separator keeps a
		// sibling such as /d2 from passing as inside /d.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
	}

	protected abstract String getSiteParentDirectoryName();

	@Override
	protected boolean createWebContentDir() {
		return false;
	}
}
