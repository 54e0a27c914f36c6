/*
 * Builds OneInstall installers by running an external CLI, then publishes the results into the web
 * server's content directory. runWithErrorHandling builds the command line from the server
 * definition, the subclass's installer definition and a build directory under the base directory,
 * and runs it with the configured timeout. It then unzips the site archive the build produced and
 * moves executables, auxiliary files and the archive into typed subdirectories, registering a URL
 * for each moved file. Subclasses supply the definition file, short name, public version and
 * timeout key, and the short name plus version name the archive. The build directory is
 * recomputed, and created if absent, on every call that needs it.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.ZipEntryService;
import com.privavik.pulse.installer.server.delivery.context.FileType;
import com.privavik.pulse.installer.server.delivery.context.IListHTMLFiles;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;
import com.privavik.pulse.installer.server.delivery.privatelabel.processor.OneInstallBuildKeys;
import com.privavik.pulse2.common.util.SafeFileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;

/**
 * Register the Pulse Web resources for the OneInstall installers
 */
@ContextConsumer({ IWebServerSettingsContext.class, IBaseDirectoryContext.class })
@ConfigurationConsumer({ OneInstallBuildKeys.class, ConfigureWebServerSettingsKeys.class })
public abstract class AbstractOneInstallBuildProcessor extends RunCLIProcessor {

	// MessageFormat fills this with the short name and the public version, so mgr and 2.1 give
	// mgr-2.1-installer-onemeta-site.zip. If no file of that name is in the build directory, the
	// site unzip and the site listing are both skipped.
	private final String ONEINSTALL_SITE_FILE_TEMPLATE = "{0}-{1}-installer-onemeta-site.zip"; // NON-NLS-1

	public AbstractOneInstallBuildProcessor() {
		super();
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {

		File serverFileDef = getServerDefinitionFile();
		File buildFileDef = getInstallerDefinitionFile();
		// Creates the build directory if it is absent, so the directory passed after --targetdir
		// exists before the CLI starts.
		File targetDirectory = getOneInstallBuildDirectory();
		File command = getCLIExecutable();

		// The command is a token list: the executable comes first, then option and value pairs.
		// --installer stands alone with no value after it.
		List<String> clOptions = new ArrayList<String>();
		clOptions.add(command.getAbsolutePath());
		clOptions.add("--serverdef"); //NON-NLS-1
		clOptions.add(serverFileDef.getAbsolutePath());
		clOptions.add("--installer"); //NON-NLS-1
		clOptions.add("--build"); //NON-NLS-1
		clOptions.add(buildFileDef.getAbsolutePath());
		clOptions.add("--targetdir"); //NON-NLS-1
		clOptions.add(targetDirectory.getAbsolutePath());
		clOptions.add("--target"); //NON-NLS-1
		clOptions.add("all"); //NON-NLS-1
		
		IConfigurationContext context = getContextProvider().getContext(IConfigurationContext.class);
		// The timeout is read through the subclass's key, so each installer type can configure its
		// own timeout.
		int timeout = context.get(getTimeOut()).intValue();

		// The CLI runs with the executable's own directory as its working directory. If executeCLI
		// throws, none of the publishing below happens.
		executeCLI(clOptions, 
				command.getParentFile(), 
				timeout, 
				monitor);

		// Copy the individual site into the server delivery area
		IWebServerSettingsContext webServerContext = getContextProvider().getContext(IWebServerSettingsContext.class);
		File extractDirectory = webServerContext.getContentDirectory();
		// Unzipping must happen before the oneinstall-sites move below. That move renames the
		// archive away, after which getSiteFile would no longer find it to extract.
		processSiteCopy(extractDirectory);

		// The type strings oneinstall, oneinstall-aux and oneinstall-sites name subdirectories of
		// the parent site directory, and each one also becomes a segment of the URLs registered
		// for its files.
		moveToDirectory(extractDirectory, "oneinstall",
				getExecFiles());
		moveToDirectory(extractDirectory, "oneinstall-aux",
				getAuxFiles());
		// A build without a site zip lists no site.
		moveToDirectory(extractDirectory, "oneinstall-sites",
				getSiteFile().exists() ? Arrays.asList(getSiteFile()) : new ArrayList<File>());

		return SequenceResult.createNext();
	}

	// Joins the URL root, the configured content root name, the parent site, the type and the file
	// name with slashes, adding a slash after the root only when the root lacks one. For example,
	// root r or r/ with content root c, parent p, type t and file f both give r/c/p/t/f.
	private String getPulseWebURL(IWebServerSettingsContext webServerContext, String parentSite,
			String type, String siteFile) {
		String root = webServerContext.getUrlRoot();
		StringBuilder builder = new StringBuilder();
		if (!root.endsWith("/")) { //NON-NLS-1
			builder.append(root);
			builder.append("/"); //NON-NLS-1
			builder.append(getContextProvider().getContext(IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME));
			builder.append("/"); //NON-NLS-1
			builder.append(parentSite);
			builder.append("/"); //NON-NLS-1
			builder.append(type);
			builder.append("/"); //NON-NLS-1			
			builder.append(siteFile);
		} else {
			builder.append(root);
			builder.append(getContextProvider().getContext(IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME));
			builder.append("/");
			builder.append(parentSite);
			builder.append("/");
			builder.append(type);
			builder.append("/");
			builder.append(siteFile);
		}
		return builder.toString();
	}

	// Extracts every entry of the site archive, if it exists, into the given directory under the
	// path built by getEntryName. An absent archive is not an error, and the finally block closes
	// the stream even when a copy throws.
	private void processSiteCopy(File pulseDirectory)
			throws FileNotFoundException, IOException {
		File updateSite = getSiteFile();
		if (updateSite.exists()) {
			ZipInputStream stream = new ZipInputStream(
					new BufferedInputStream(new FileInputStream(updateSite)));
			try {
				ZipEntry entry = null;
				while ((entry = stream.getNextEntry()) != null) {
					// File entries read their bytes from the shared zip stream, so each copy has
					// to finish before getNextEntry moves on. Directory entries carry no data, so
					// no stream is passed for them.
					if (!entry.isDirectory()) {
						ZipEntryService
								.copyFileEntry(getEntryName(entry),
										entry.getTime(), pulseDirectory, stream);
					} else {
						ZipEntryService.copyDirectoryEntry(getEntryName(entry),
								entry.getTime(), pulseDirectory);
					}
				}
			} finally {
				stream.close();
			}
		}
	}

	// Places each entry under three configured segments and normalises the result with Eclipse
	// Path, whose portable string uses forward slashes. For example, installers, onemeta, mgr and
	// plugins/a.jar give installers/onemeta/mgr/plugins/a.jar.
	private String getEntryName(ZipEntry entry) {
		String entryName = getParentSiteDirectoryName() + "/"
				+ getInstallersSiteDirectoryName() + "/"
				+ getInstallerShortName() + "/" + entry.getName();
		IPath path = new Path(entryName);
		return path.toPortableString();
	}

	// Reads INSTALLERS_DIRECTORY. This value is the common parent for both the unzipped site
	// entries and the moved installer files.
	private String getParentSiteDirectoryName() {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(OneInstallBuildKeys.INSTALLERS_DIRECTORY);
	}

	// Reads ONEINSTALL_DIRECTORY_NAME, which is used only as the second segment of unzipped site
	// entry paths.
	private String getInstallersSiteDirectoryName() {
		return getContextProvider().getContext(IConfigurationContext.class)
				.get(OneInstallBuildKeys.ONEINSTALL_DIRECTORY_NAME);
	}

	// Resolves TARGET_DIRECTORY against the base directory and creates it, with any missing
	// parents, if it is absent. Every caller triggers a fresh configuration read.
	protected File getOneInstallBuildDirectory() {
		IBaseDirectoryContext context = getContextProvider().getContext(IBaseDirectoryContext.class);
		File baseDir = context.getBaseDirectory();
		String directory = getContextProvider().getContext(IConfigurationContext.class)
				.get(OneInstallBuildKeys.TARGET_DIRECTORY);
		File targetDir = new File(baseDir, directory);
		if(!targetDir.exists()) {
			targetDir.mkdirs();
		}
		return targetDir;
	}
	
	
	// The named file may not exist, so both callers check exists before using it.
	protected File getSiteFile() {
		String siteFileName = MessageFormat.format(
				ONEINSTALL_SITE_FILE_TEMPLATE,
				getInstallerShortName(),
				getInstallerPublicVersion());		
		return new File(getOneInstallBuildDirectory(), siteFileName);
	}
	
	abstract protected File getInstallerDefinitionFile();
	
	abstract protected String getInstallerShortName();
	
	abstract protected String getInstallerPublicVersion();

	// Returns a key rather than a value, so the base class looks up the timeout in configuration
	// at run time.
	abstract protected IntegerKey getTimeOut();

	// Supplies the message key the inherited CLI runner uses when the CLI fails.
	@Override
	protected TextKey getCLIErrorKey() {
		return OneInstallBuildKeys.CLI_ERROR;
	}

	// Creates parent/type under the web content directory, even when the list is empty. Then, for
	// each file, it registers the file's web URL as an installer, using the file name as both name
	// and title with an empty description, and moves the file there.
	private void moveToDirectory(File pulseWebServer, String type, List<File> installers) throws MalformedURLException, URISyntaxException, IOException {
		File parentSiteDirectory = new File(pulseWebServer,
				getParentSiteDirectoryName());
		File targetDir = new File(parentSiteDirectory, type);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

		for (File file : installers) {

			File targetFile = new File(targetDir, file.getName());
			// URIUtil.fromString turns the assembled string into a URI. toURL then needs an
			// absolute URI with a known scheme, otherwise it throws.
			URI uri = URIUtil.fromString(getPulseWebURL(getContextProvider()
					.getContext(IWebServerSettingsContext.class), parentSiteDirectory.getName(), type, file.getName()));
			URL toURL = uri.toURL();
			IListHTMLFiles listFiles = getContextProvider().getContext(IListHTMLFiles.class);
			listFiles.addListURL(toURL, file.getName(), file.getName(), "", FileType.INSTALLER);
			// This moves rather than copies, so later listFiles calls on the build directory no
			// longer see the file. A file of an earlier run is replaced, and a move to another file
			// system copies.
			SafeFileUtil.safeRename(file, targetFile);// Move the file to the new location
		}
	}

	// Collects .exe files, then .dmg files, then .run files from the top level of the build
	// directory. Matching is case-sensitive, so a file named A.EXE is not collected.
	private List<File> getExecFiles() {
		List<File> execFiles = new ArrayList<File>();
		FileExtensionFilter exe = new FileExtensionFilter(".exe"); //NON-NLS-1
		FileExtensionFilter dmg = new FileExtensionFilter(".dmg"); //NON-NLS-1
		FileExtensionFilter run = new FileExtensionFilter(".run"); //NON-NLS-1

		File oneinstallBuildDirectory = getOneInstallBuildDirectory();
		execFiles.addAll(Arrays.asList(oneinstallBuildDirectory
				.listFiles(exe)));
		execFiles.addAll(Arrays.asList(oneinstallBuildDirectory
				.listFiles(dmg)));
		execFiles.addAll(Arrays.asList(oneinstallBuildDirectory
				.listFiles(run)));
		return execFiles;
	}
	
	// Uses the same listing for .html, .xml and .sh files. The .zip site archive matches none of
	// the six extensions, so it is moved separately.
	private List<File> getAuxFiles() {
		List<File> auxFiles = new ArrayList<File>();
		FileExtensionFilter html = new FileExtensionFilter(".html"); //NON-NLS-1
		FileExtensionFilter xml = new FileExtensionFilter(".xml"); //NON-NLS-1
		FileExtensionFilter sh = new FileExtensionFilter(".sh"); //NON-NLS-1
		
		File oneinstallBuildDirectory = getOneInstallBuildDirectory();
		auxFiles.addAll(Arrays.asList(oneinstallBuildDirectory
				.listFiles(html)));
		auxFiles.addAll(Arrays.asList(oneinstallBuildDirectory
				.listFiles(xml)));
		auxFiles.addAll(Arrays.asList(oneinstallBuildDirectory
				.listFiles(sh)));
		return auxFiles;
	}

	// Accepts a file purely by a case-sensitive name suffix, so a directory whose name ends with
	// the suffix is accepted too.
	private static final class FileExtensionFilter implements FileFilter {
		private final String suffix;

		public FileExtensionFilter(String suffix) {
			this.suffix = suffix;
		}

		public boolean accept(File pathname) {
			if (pathname.getName().endsWith(suffix)) {
				return true;
			}
			return false;
		}
	}
}
