package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.common.util.SafeFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Processor for installing end-to-end example extensions in Pulse server. 
 */
@ContextConsumer({IProfileP2Context.class, IConfigurationContext.class })
@ConfigurationConsumer({ServerConfigurationKeys.class, ServerExamplesExtensionsKeys.class, 
	CommonMainFootPrintPathKeys.class})
public class InstallServerExampleExtensions extends ProcessorWithFatalErrorHandling {

	/**
	 * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#describeError
	 */
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// The exception's own message becomes the error description; for InvalidProfileInstalled
		// that is the configured INVALID_PROFILE text.
		errorContext.setSimpleErrorDescription(status.getException().getMessage());
		return false;
	}

	/**
	 * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#runWithErrorHandling(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// config.ini lives under <install folder>/<main directory>/configuration. Without it the
		// profile is rejected before any example is moved.
		File config = new File(getOSGiConfigurationFolder(), "config.ini");
		if (config.exists() == false) {
			throw new InvalidProfileInstalled(getContextProvider());
		}
		// Examples are moved into plugins before either registration path runs, because
		// modifyBundlesInfoFile reads each jar's manifest from the plugins directory.
		copyExamples();
		Properties bundleConfiguration = new Properties();
		InputStream is = new FileInputStream(config);
		try {
			bundleConfiguration.load(is);
		} finally {
			is.close();
		}

		//Case 1: using OSGi
		if (bundleConfiguration.getProperty("osgi.bundles") != null && 
				"org.eclipse.equinox.simpleconfigurator@1:start".equals(bundleConfiguration.getProperty("osgi.bundles")) == false) {
			// Reached when osgi.bundles lists bundles itself rather than only the simple
			// configurator entry, so the example IDs are written into config.ini.
			modifyConfigIni(config);
		} else {
			//Case 2: OSGi based on org.eclipse.equinox.simpleconfigurator
			//Find the bundle info file
			File bundleInfo = new File(getOSGiConfigurationFolder(), "org.eclipse.equinox.simpleconfigurator/bundles.info");
			// Reached when osgi.bundles is absent or is exactly the simple configurator entry. In
			// that case bundles.info must exist; a missing one is rejected like a missing
			// config.ini.
			if (bundleInfo.exists() == false) {
				throw new InvalidProfileInstalled(getContextProvider());
			}
			modifyBundlesInfoFile(bundleInfo);
		}
		return SequenceResult.createNext();
	}

	/**
	 * Move the example extensions listed in configuration into the plugins directory
	 */
	private void copyExamples() {
		IConfigurationContext configurationContext = getContextProvider().
				getContext(IConfigurationContext.class);
		String examplesToAdd = configurationContext.get(ServerExamplesExtensionsKeys.EXAMPLES_TO_ADD);
		examplesToAdd = examplesToAdd.replaceAll("^\\s+", "");

		// Names with no matching file in the configuration folder are skipped without error.
		for (String example : getExtensionFileNames()) {
			File srcFile = new File(getConfigurationFolder(), example);
			if (srcFile.exists()) {
				srcFile.renameTo(new File(getPluginsDirectory(), srcFile.getName()));
			}
		}
	}
	
	/**
	 * Get a list of extension names that will be added in the bundle info file 
	 */
	private List<String> getExtensionFileNames() {
		// Reads the configuration again on every call and returns a new list each time.
		IConfigurationContext configurationContext = getContextProvider().
				getContext(IConfigurationContext.class);
		String examplesToAdd = configurationContext.get(ServerExamplesExtensionsKeys.EXAMPLES_TO_ADD);
		List<String> extensions = new ArrayList<String>();

		// Only whitespace before the first name is removed. StringTokenizer drops empty items, so
		// "a.jar,,b.jar" gives two names.
		examplesToAdd = examplesToAdd.replaceAll("^\\s+", "");
		StringTokenizer tokenizer = new StringTokenizer(examplesToAdd, ",");
		while(tokenizer.hasMoreTokens()) {
			extensions.add(tokenizer.nextToken());
		}
		return extensions;
	}

	/**
	 * For OSGI profile that is based on org.eclipse.equinox.simpleconfigurator, 
	 * modify the bundle info file to let it refer to the end-to-end example extensions.
	 * The file is located at: org.eclipse.equinox.simpleconfigurator/bundles.info
	 * 
	 * @param bundleInfoFile
	 * @throws Exception
	 */
	private void modifyBundlesInfoFile(File bundleInfoFile) throws Exception {
		StringBuffer bundleInfoFileAdditions = new StringBuffer();
		for (String exampleExtensionName : getExtensionFileNames()) {
			//We are reading the hardcoded file to get the ID and VERSION.
			Map<String, String> idVersion = readVersion(new File(getPluginsDirectory(), exampleExtensionName));
			// A jar whose manifest lacks either header is left out of bundles.info.
			if (idVersion.containsKey("ID") && idVersion.containsKey("VERSION")) {
				bundleInfoFileAdditions.append(idVersion.get("ID")).append(",").append(idVersion.get("VERSION")).append(",");
				bundleInfoFileAdditions.append("plugins/").append(exampleExtensionName).append(",4,false");
				bundleInfoFileAdditions.append(System.getProperty("line.separator"));
			}
		}
		RandomAccessFile fileForWriting = new RandomAccessFile(bundleInfoFile, "rw");
		try {
			// Seeking to the current length appends. Opening with "rw" and writing from offset 0
			// would overwrite the existing entries.
			fileForWriting.seek(bundleInfoFile.length());
			// getBytes() uses the platform default charset.
			fileForWriting.write(bundleInfoFileAdditions.toString().getBytes());
		} finally {
			fileForWriting.close();
		}
	}
	
	/**
	 * Read the version of the bundle from the jar manifest
	 * 
	 * @param jarFile
	 * @return	A map with keys: ID and VERSION
	 * @throws Exception
	 */
	private Map<String, String> readVersion(File jarFile) throws Exception {
		// A key is present only when its manifest header exists, so callers check containsKey
		// rather than testing for null.
		Map<String, String> results = new HashMap<String, String>();
		JarFile jar = new JarFile(jarFile);
		Attributes manifestAttributes = jar.getManifest().getMainAttributes();
		try {
			String symbolicName = manifestAttributes.getValue("Bundle-SymbolicName");
			if (symbolicName != null) {
				// Only the text before the first ';' is kept, so directives such as
				// singleton:=true are not part of the ID.
				String id = new StringTokenizer(symbolicName,  ";").nextToken().replaceAll("^\\s+", "").trim();
				if (id != null) {
					results.put("ID", id);
				}
			}
			String versionString = manifestAttributes.getValue("Bundle-Version");
			if (versionString != null) {
				String version = versionString.replaceAll("^\\s+", "").trim();
				if (version != null) {
					results.put("VERSION", version);
				}
			}
		} finally {
			jar.close();
		}
		return results;
	}

	/**
	 * Read config.ini from the profile config directory and add the plugins of example 
	 * extensions appropriately.
	 * 
	 * @param configFile
	 * @throws Exception
	 */
	private void modifyConfigIni(File configFile) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(configFile));
		// The rewritten file goes to config.ini.new beside the original and replaces it only after
		// both streams are closed.
		File newConfigFile = new File(configFile.getAbsolutePath() + ".new");
		try {
			String line = null;
			PrintWriter writer = null;
			//Check the OS version
			if ("win32".equals(Platform.getOS())) {
				//This will always be UTF-8
				writer = new PrintWriter(newConfigFile, "UTF-8");
				// The first line records the encoding in use: UTF-8 on win32 and ISO-8859-1 on
				// every other OS.
				writer.println("#utf8 (do not remove)");
			} else {
				//For any other OS that is supported to run Pulse Server, just use ISO-8859-1
				writer = new PrintWriter(newConfigFile, "ISO-8859-1");
				writer.println("#ansi (do not remove)");
			}
			try {
				while ((line = reader.readLine()) != null) {
					// Add the example extensions bundle ID's at the end of "osgi.bundles" property
					if (line.matches("\\s*osgi\\.bundles\\s*[=:].*")) {
						StringBuffer newBundleEntries = new StringBuffer();
						//Append the bundles name to bundles path
						newBundleEntries.append(line);
						for (String exampleExtensionName : getExtensionFileNames()) {
							// copyExamples has already moved the jar into the plugins directory.
							Map<String, String> idVersion = readVersion(new File(getPluginsDirectory(), exampleExtensionName));
							if (idVersion.containsKey("ID")) {
								//Add the bundle ID of each example extension
								newBundleEntries.append(",");
								newBundleEntries.append(idVersion.get("ID"));
							}
						}
						line = newBundleEntries.toString();
					}
					writer.println(line);
				}
			} finally {
				writer.close();
			}
		} finally {
			reader.close();
		}
		//Replace the old config.ini by the new one, that becomes the new profile config.ini.
		SafeFileUtil.safeRename(newConfigFile, configFile);
	}
	
	/**
	 * Locate and return the configuration folder where example extensions are located.
	 * 
	 * @return		File object pointing to the configured configuration folder inside the installation folder
	 */
	private File getConfigurationFolder() {
		File profileLocation = getInstallFolder();
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		// CONFIGURATION_FOLDER_NAME is resolved directly under the install folder, not under the
		// main directory.
		return new File(profileLocation, configurationContext.get(ServerConfigurationKeys.CONFIGURATION_FOLDER_NAME));
	}

	/**
	 * For OSGi profile, locate and return OSGi configuration folder
	 * 
	 * @return		File object pointing to <installation folder>/<main directory>/configuration
	 */
	private File getOSGiConfigurationFolder() {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		String mainFolder = configurationContext.get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
		File profileLocation = getInstallFolder();
		File mainDirectory = new File(profileLocation, mainFolder);
		return new File(mainDirectory, "configuration");
	}

	/**
	 * Get the installation folder of the profile.
	 */
	private File getInstallFolder() {
		final IProfile profile = getContextProvider().getContext(IProfileP2Context.class).getProfile();
		// The install folder is the p2 profile's PROP_INSTALL_FOLDER property.
		return new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
	}

	/**
	 * Locate and return the plugins folder: <installation folder>/<main directory>/plugins.
	 */
	private File getPluginsDirectory() {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		String mainFolder = configurationContext.get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
		File mainDirectory = new File(getInstallFolder(), mainFolder);
		return new File(mainDirectory, "plugins");
	}

	// The message is looked up in the configuration each time getMessage is called, using the
	// context provider captured when the exception was thrown.
	private static class InvalidProfileInstalled extends Exception {

		/**
		 * Automatically generated serial version unique ID
		 */
		private static final long serialVersionUID = -5148883007975791826L;
		private final IScopedContextProvider contextProvider;

		public InvalidProfileInstalled(IScopedContextProvider contextProvider) {
			this.contextProvider = contextProvider;
		}

		/* (non-Javadoc)
		 * @see java.lang.Throwable#getMessage()
		 */
		@Override
		public String getMessage() {
			IConfigurationContext configurationContext = contextProvider.getContext(IConfigurationContext.class);
			return configurationContext.get(ServerExamplesExtensionsKeys.INVALID_PROFILE);
		}
	}
}
