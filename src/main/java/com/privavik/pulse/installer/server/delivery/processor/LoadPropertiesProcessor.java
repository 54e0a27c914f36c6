/*
 * Prepares the default and sample properties files and imports them with the command-line tool.
 * runWithErrorHandling stores both file names in fields and rewrites each file's live update-site
 * URL to the Pulse server. It then swaps placeholders for the setup password, ports, branding and
 * host values, and runs the CLI with --properties --import --persist against getDefinitionFile.
 * The title, description and file-list overrides resolve files by those stored names, so they rely
 * on runWithErrorHandling having run first.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.ReplaceFileContents;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IServerBrandingContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({IPulseServerSettingsContext.class, IWebServerSettingsContext.class, IServerBrandingContext.class})
@ConfigurationConsumer({LoadPropertiesKeys.class, ConfigureWebServerSettingsKeys.class})
public class LoadPropertiesProcessor extends RunCLIProcessor {
	
	// Null until runWithErrorHandling sets them; the title and description overrides call equals
	// on them and would throw NullPointerException if used earlier.
	private String defaultPropertiesFileName;
	private String samplePropertiesFileName;
	
	// Each constant is text searched for in both files and mapped to its replacement in
	// replacePropertiesMap.
	private static final String SETUP_PASSWORD_PROPERTY_VALUE = "DEFAULT_SETUP_PASSWORD";
	private static final String COMPANY_NAME = "COMPANY_NAME";
	private static final String COMPANY_NAME_LOWER = "CO_NAME_LOWER";
	// This literal text is replaced by the Pulse server port, and the next constant's text by that
	// port plus one.
	private static final String HTTP_PORT_VALUE = "1203";
	private static final String HTTPS_PORT_VALUE = "1204";
	
	// Must match the file text exactly; replaceLiveContent swaps its WEBCONTENTHOST for the Pulse
	// server host and port.
	private static final String LIVE_UPDATESITE_REPLACE = "http://WEBCONTENTHOST/pulse/download/live/";

	public int getTotalWork() {
		return 6000;
	}
	
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		//get the file names for configuration files
		defaultPropertiesFileName  = getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadPropertiesKeys.DEFAULT_PROPERTIES_FILE_NAME);
		
		samplePropertiesFileName  = getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadPropertiesKeys.SAMPLE_PROPERTIES_FILE_NAME);
		
		// get server definition file
		File definitionFile = getDefinitionFile();
		
		// load configuration file
		File defaultConfigurationFile = getConfigurationFile(defaultPropertiesFileName);
		File sampleConfigurationFile = getConfigurationFile(samplePropertiesFileName);
		
		// get hostname and port for the placeholders and live updatesite
		IPulseServerSettingsContext pulseServerContext = getContextProvider().getContext(IPulseServerSettingsContext.class);
		String hostname = pulseServerContext.getHostname();
		Integer pulseServerPort = pulseServerContext.getPort();
		IWebServerSettingsContext webContext = getContextProvider().getContext(IWebServerSettingsContext.class);
		String webHostname = webContext.getHostname();
		
		//replace live update site urls
		replaceLiveContent(defaultConfigurationFile, pulseServerContext); //replace the live update site URL
		// Both files are rewritten before the placeholder map below is applied. That map also has
		// a WEBCONTENTHOST key, so running the rewrite afterwards would point the live URL at the
		// web host rather than the Pulse server.
		replaceLiveContent(sampleConfigurationFile, pulseServerContext); //replace the live update site URL 
		
		// get the branding in Context
		IServerBrandingContext brandingContext = getContextProvider().getContext(IServerBrandingContext.class);
		String organizationName = brandingContext.getOrganizationName();
		String organizationNameLowered = brandingContext.getDirectoryName();
		
		
		//create map to replace variables in properties file
		HashMap<String, String> replacePropertiesMap = new HashMap<>();
		replacePropertiesMap.put(SETUP_PASSWORD_PROPERTY_VALUE, pulseServerContext.getSetupPassword());
		Integer httpPort = pulseServerContext.getPort();
		// The port must be non-null for unboxing; for example, port 8443 gives an HTTP value of
		// 8443 and an HTTPS value of 8444.
		Integer httpsPort = httpPort+1;
		replacePropertiesMap.put(HTTP_PORT_VALUE, httpPort.toString());
		replacePropertiesMap.put(HTTPS_PORT_VALUE, httpsPort.toString());
		
		
		//Add branding info
		replacePropertiesMap.put(COMPANY_NAME, organizationName);
		replacePropertiesMap.put(COMPANY_NAME_LOWER, organizationNameLowered);
		
		// update PULSESERVERHOST:443 with pulse server hostname and port
		replacePropertiesMap.put("PULSESERVERHOST:443", hostname+":"+pulseServerPort);
		// update WEBCONTENTHOST with web server hostname, port and content root
		String host = webHostname;
		if (webContext.getPort() == 80) { // the port is 80, no need to write it to properties
			String serverContext = getContextProvider()
					.getContext(IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME);
			replacePropertiesMap.put("WEBCONTENTHOST", host+"/"+serverContext);
		} else {
			host = webContext.getUrlRoot().replaceAll("^http://|/$", "");
			String serverContext = getContextProvider()
					.getContext(IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME);
			replacePropertiesMap.put("WEBCONTENTHOST", host+"/"+serverContext);
		}
		
		//Replace in real properties file
		ReplaceFileContents.queryReplace(defaultConfigurationFile, replacePropertiesMap);
		ReplaceFileContents.queryReplace(sampleConfigurationFile, replacePropertiesMap);
		
		// execute CLI
		File executable = getCLIExecutable();

		// The executable, then --serverdef with the definition file, then --properties --import
		// --source with both files in default-then-sample order, and finally --persist.
		List<String> arguments = new ArrayList<String>();
		arguments.add(executable.getAbsolutePath());
		arguments.add("--serverdef");
		arguments.add(definitionFile.getAbsolutePath());
		arguments.add("--properties");
		arguments.add("--import");
		arguments.add("--source");
		arguments.add(defaultConfigurationFile.getAbsolutePath());
		arguments.add(sampleConfigurationFile.getAbsolutePath());
		arguments.add("--persist");
		
		// The tool runs from the executable's own directory, using the LoadPropertiesKeys timeout.
		executeCLI(
			arguments, 
			executable.getParentFile(),
			getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadPropertiesKeys.TIMEOUT),
			monitor);

		return SequenceResult.createNext();
	}

	@Override
	protected String getOperationName() {
		return "Load properties";
	}
	
	private void replaceLiveContent(File file, IPulseServerSettingsContext context) throws IOException {
		String hostname = context.getHostname();
		Integer port = context.getPort();
		String newUrl = LIVE_UPDATESITE_REPLACE;
		newUrl = newUrl.replaceAll("WEBCONTENTHOST", hostname+":"+port);
		Map<String, String> replaceMap = new HashMap<>();
		replaceMap.put(LIVE_UPDATESITE_REPLACE, newUrl);
		ReplaceFileContents.queryReplace(file, replaceMap);
	}
	
	@Override
	protected TextKey getCLIErrorKey() {
		return LoadPropertiesKeys.ERROR_DURING_CLI;
	}

	@Override
	protected String getConfigurationDescription(File file) {
		String description = "";
		// Matching is by bare file name; a file matching neither configured name gets an empty
		// description, and the title method below works the same way.
		if (defaultPropertiesFileName.equals(file.getName()))
		{
			description = getContextProvider()
					.getContext(IConfigurationContext.class)
					.get(LoadPropertiesKeys.DEFAULT_PROPERTIES_FILE_DESCRIPTION);
		} else if (samplePropertiesFileName.equals(file.getName())) {
			description = getContextProvider()
					.getContext(IConfigurationContext.class)
					.get(LoadPropertiesKeys.SAMPLE_PROPERTIES_FILE_DESCRIPTION);
		}
		return description;
	}

	@Override
	protected String getConfigurationFileTitle(File file) {
		String title = "";
		if (defaultPropertiesFileName.equals(file.getName()))
		{
			title = getContextProvider()
					.getContext(IConfigurationContext.class)
					.get(LoadPropertiesKeys.DEFAULT_PROPERTIES_FILE_TITLE);
		} else if (samplePropertiesFileName.equals(file.getName())) {
			title = getContextProvider()
					.getContext(IConfigurationContext.class)
					.get(LoadPropertiesKeys.SAMPLE_PROPERTIES_FILE_TITLE);
		}
		return title;
	}

	@Override
	protected File[] getConfigurationFiles() {
		// Resolves the two stored names again, in the same default-then-sample order used for the
		// CLI arguments.
		File defaultConfigurationFile = getConfigurationFile(defaultPropertiesFileName);
		File sampleConfigurationFile = getConfigurationFile(samplePropertiesFileName);
		return new File[]{defaultConfigurationFile, sampleConfigurationFile};
 	}

	@Override
	protected TextKey getDetailMessageKey() {
		return LoadPropertiesKeys.PROGRESS_MESSAGE;
	}

	// The initial server definition by default; LoadPropertiesExistingPlatformProcessor overrides
	// this with getServerDefinitionFile.
	protected File getDefinitionFile() {
		return getInitialServerDefinitionFile();
	}
}
