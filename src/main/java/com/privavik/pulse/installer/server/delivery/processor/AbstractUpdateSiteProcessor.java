/*
 * Publishes an update site archive on the web server. It registers the archive with the HTML file
 * list, optionally prepares a fresh web content directory, and then hands the archive and that
 * directory to the subclass's processSiteCopy. Subclasses choose the key naming the archive, its
 * title and description, whether the content directory is created, and how entries are copied.
 * copyFileEntry and copyDirectoryEntry are ready helpers over ZipEntryService.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.ZipEntryService;
import com.privavik.pulse.installer.server.delivery.context.FileType;
import com.privavik.pulse.installer.server.delivery.context.IListHTMLFiles;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Import the update site to the web server
 */
@ContextConsumer({ IConfigurationContext.class,
		IWebServerSettingsContext.class,
		IUndoInstallContext.class})
@ConfigurationConsumer(ServerTypeKeys.class)
public abstract class AbstractUpdateSiteProcessor extends
		ServerConfigurationProcessor {

	public AbstractUpdateSiteProcessor() {
		super();
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {

		File updateSite = getSiteFile(getSiteFileNameKey());
		IListHTMLFiles listFiles = getContextProvider().getContext(IListHTMLFiles.class);
		// The URL registered here is the archive's local file URI, not a web server URL.
		listFiles.addListURL(updateSite.toURI().toURL(),
				updateSite.getName(),
				getSiteTitle(), 
				getSiteDescription(),
				FileType.UPDATE_SITE);

		// perform unzip
		IWebServerSettingsContext webServerContext = getContextProvider()
				.getContext(IWebServerSettingsContext.class);
		File extractDirectory = webServerContext.getContentDirectory();
		// When createWebContentDir returns false, the content directory is used as found and
		// nothing is recorded with the undo context.
		if (createWebContentDir()) {
			if (extractDirectory.isDirectory()) {
				IConfigurationContext config = getContextProvider()
						.getContext(IConfigurationContext.class);
				// clear the content directory if the install is not private label
				if (config.get(ServerTypeKeys.PRIVATELABEL)) {
					throw new IllegalStateException("Cannot proceed with install, directory ["
							+ extractDirectory.getAbsolutePath() + "] already exists");
				} else {
					// deepest paths first, so each directory is empty when it is deleted
					try (Stream<Path> paths = Files.walk(extractDirectory.toPath())) {
						// Files.walk includes the content directory itself, so it is deleted last
						// and then recreated by mkdirs below.
						paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
					}
				}
			}
			extractDirectory.mkdirs();
			IUndoInstallContext undoInstall = getContextProvider()
					.getContext(IUndoInstallContext.class);
			undoInstall.addFileToDelete(extractDirectory);
			// mkdirs also returns false when the directory already exists, so success is judged by
			// isDirectory instead.
			if (!extractDirectory.isDirectory()) {
				throw new IOException("Could not create content root directory ["
						+ extractDirectory.getAbsolutePath() + "]");
			}
		}

		// Runs whether or not the directory was prepared here, passing the archive and the content
		// directory in that order.
		this.processSiteCopy(updateSite, extractDirectory);

		return SequenceResult.createNext();
	}

	protected abstract String getSiteDescription();

	protected abstract String getSiteTitle();

	protected abstract boolean createWebContentDir();

	// A protected delegate to ZipEntryService, so a subclass's processSiteCopy can call it or
	// override it.
	protected void copyFileEntry(String entryName, long time,
			File extractDirectory, InputStream stream) throws IOException,
			FileNotFoundException {
		ZipEntryService.copyFileEntry(entryName, time, extractDirectory,
				stream);
	}

	protected void copyDirectoryEntry(String entryName, long time,
			File extractDirectory) throws IOException {
		ZipEntryService.copyDirectoryEntry(entryName, time, extractDirectory);
	}

	// Reads the file name stored under the given key and resolves it through the inherited
	// getConfigurationFile.
	protected File getSiteFile(TextKey key) {
		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);
		String siteFileName = config.get(key);
		return getConfigurationFile(siteFileName);
	}
	
	abstract protected TextKey getSiteFileNameKey();
	
	// Before calling this, the base class neither opens nor checks the archive; it only converts
	// the archive to a URL for the listing.
	abstract protected void processSiteCopy(File fragmentSite, File targetLocation) throws Exception;
}
