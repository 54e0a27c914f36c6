/*
 * Fills web-host and company-name placeholders in one realms configuration file and imports it
 * with the command-line tool. The import uses --realmtools --import --persist against the
 * definition from getServerDefinitionFile. runWithErrorHandling stores the file name in a field
 * that getConfigurationFiles resolves later, so that override depends on the run having happened
 * first. Title and description come from fixed keys whatever file is passed.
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({IPulseServerSettingsContext.class, IWebServerSettingsContext.class, IServerBrandingContext.class})
@ConfigurationConsumer({LoadRealmsKeys.class})
public class LoadRealmsProcessor extends RunCLIProcessor {
	
	// Null until runWithErrorHandling reads it from LoadRealmsKeys.FILE_NAME.
	private String configurationFileName;
	
	private static final String COMPANY_NAME = "COMPANY_NAME";

	@Override
	public int getTotalWork() {
		return 1200;
	}
	
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		
		//get the file name for configuration file
		configurationFileName  = getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadRealmsKeys.FILE_NAME);
		
		// load configuration file
		File configurationFile = getConfigurationFile(configurationFileName);
		
		// get server definition file
		File definitionFile = getServerDefinitionFile();
				
		//get webserver data from context
		Map<String, String> replaceRealmMap = new HashMap<>();
		IWebServerSettingsContext web = getContextProvider().getContext(IWebServerSettingsContext.class);
		String webContentHostname = web.getUrlRoot().replaceAll("^http://|/$", "");
		String organizationName = getContextProvider().getContext(IServerBrandingContext.class).getOrganizationName();
		
		// WEBCONTENTHOST gets the URL root without its scheme (web host, port and any path), and no content root.
		replaceRealmMap.put("WEBCONTENTHOST", webContentHostname);
		replaceRealmMap.put(COMPANY_NAME, organizationName);
		
		//Replace in real configuration file
		ReplaceFileContents.queryReplace(configurationFile, replaceRealmMap);
		
		// execute CLI
		File executable = getCLIExecutable();

		// The executable, then --serverdef with the definition file, then --realmtools --import
		// --source with the single realms file, then --persist; the tool runs from the
		// executable's directory with the LoadRealmsKeys timeout.
		List<String> arguments = new ArrayList<String>();
		arguments.add(executable.getAbsolutePath());
		arguments.add("--serverdef");
		arguments.add(definitionFile.getAbsolutePath());
		arguments.add("--realmtools");
		arguments.add("--import");
		arguments.add("--source");
		arguments.add(configurationFile.getAbsolutePath());
		arguments.add("--persist");
		
		executeCLI(
			arguments, 
			executable.getParentFile(),
			getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadRealmsKeys.TIMEOUT),
			monitor);

		return SequenceResult.createNext();
	}

	@Override
	protected String getOperationName() {
		return "Load realms";
	}

	@Override
	protected TextKey getCLIErrorKey() {
		return LoadRealmsKeys.ERROR_DURING_CLI;
	}

	@Override
	protected String getConfigurationDescription(File file) {
		// The file argument is ignored, because getConfigurationFiles lists only one file.
		return getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadRealmsKeys.FILE_DESCRIPTION);
	}

	@Override
	protected String getConfigurationFileTitle(File file) {
		return getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadRealmsKeys.FILE_TITLE);
	}

	@Override
	protected File[] getConfigurationFiles() {
		return new File[]{getConfigurationFile(configurationFileName)};
 	}

	@Override
	protected TextKey getDetailMessageKey() {
		return LoadRealmsKeys.PROGRESS_MESSAGE;
	}

}
