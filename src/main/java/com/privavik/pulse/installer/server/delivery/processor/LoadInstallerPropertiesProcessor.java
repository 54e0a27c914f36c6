/*
 * Imports installer properties into the server by running the command-line tool inherited from
 * RunCLIProcessor. runWithErrorHandling resolves the configured properties file and rewrites its
 * WEBCONTENTHOST placeholder with the web root's host part. It then runs the tool with the server
 * definition and that file, using the configured timeout. The other overrides hand RunCLIProcessor
 * the operation name, the error and progress-message keys, and the file list, title and
 * description. getConfigurationFiles depends on the name stored by runWithErrorHandling, so it
 * must be called after that method has run.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.ReplaceFileContents;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({ IPulseServerSettingsContext.class , IWebServerSettingsContext.class } )
@ConfigurationConsumer( LoadInstallerPropertiesKeys.class )
public class LoadInstallerPropertiesProcessor extends RunCLIProcessor
{

    // Stored by runWithErrorHandling so getConfigurationFiles can resolve the same file later; it
    // stays null until then.
    private String configurationFileName;

    @Override
    public int getTotalWork()
    {
        return 2830;
    }

    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception
    {
        this.configurationFileName = 
            getContextProvider().getContext(IConfigurationContext.class).get(LoadInstallerPropertiesKeys.FILE_NAME);
        File properties = getConfigurationFile(configurationFileName);
        File serverDefinitionFile = getServerDefinitionFile();
        Map<String, String> replaceParameters = new HashMap<String, String>();
        IWebServerSettingsContext web = getContextProvider().getContext(IWebServerSettingsContext.class);
        replaceParameters.put("WEBCONTENTHOST", web.getUrlRoot().replaceAll("^http://|/$", ""));
        // The file is rewritten in place before the tool reads it, so the import sees the
        // substituted host.
        ReplaceFileContents.queryReplace(properties, replaceParameters);
        File cli = getCLIExecutable();
        List<String> arguments = new ArrayList<String>();
        // The executable path comes first, followed by the flags, with the properties file passed
        // after --source.
        arguments.add(cli.getAbsolutePath() );
        arguments.add("--serverdef");
        arguments.add(serverDefinitionFile.getAbsolutePath());
        arguments.add("--properties");
        arguments.add("--import");
        arguments.add("--source");
        arguments.add(properties.getAbsolutePath());
        arguments.add("--persist");
        // The tool runs from its own directory with the configured timeout, reporting to the
        // caller's monitor.
        this.executeCLI(arguments, 
                        cli.getParentFile(), 
                        getContextProvider().getContext(IConfigurationContext.class).get(LoadInstallerPropertiesKeys.TIMEOUT).intValue(), 
                        monitor);
        return SequenceResult.createNext();
    }

    @Override
    protected String getOperationName()
    {
        return "Load installer properties";
    }
    
    @Override
    protected TextKey getCLIErrorKey()
    {
        return LoadInstallerPropertiesKeys.ERROR_DURING_CLI;
    }
    
    @Override
    protected String getConfigurationDescription( File file )
    {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadInstallerPropertiesKeys.FILE_DESCRIPTION);
    }
    
    @Override
    protected String getConfigurationFileTitle( File file )
    {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadInstallerPropertiesKeys.FILE_TITLE);
    }
    
    @Override
    protected File[] getConfigurationFiles()
    {
        return new File[]{getConfigurationFile(configurationFileName)};
    }
    
    @Override
    protected TextKey getDetailMessageKey()
    {
        return LoadInstallerPropertiesKeys.PROGRESS_MESSAGE;
    }
}
