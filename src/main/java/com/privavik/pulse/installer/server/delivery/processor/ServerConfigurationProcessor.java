/*
 * Base class for server install steps: it resolves paths under the p2 profile's install folder and
 * turns CLI failures into user-facing error text. getInstallFolder reads the profile's install
 * folder property, and getConfigurationFolder appends the configured folder name to it.
 * getConfigurationFile then appends a file name. For example, with install folder /opt/app and
 * folder name conf, getServerDefinitionFile gives /opt/app/conf/server.definition. It declares
 * IListHTMLFiles as a context it provides.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IListHTMLFiles;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextProvider(IListHTMLFiles.class)
@ContextConsumer ( {IProfileP2Context.class, IConfigurationContext.class} )
@ConfigurationConsumer (ServerConfigurationKeys.class)
abstract public class ServerConfigurationProcessor extends ProcessorWithFatalErrorHandling {

    protected final String PULSE_SERVER_REPLACE = "PULSESERVERHOST:443";
    protected final String WEB_SERVER_REPLACE = "WEBCONTENTHOST";
    
    // Only a CLIExecutionException cause gets a simple description, taken from its execution
    // message. Any other cause, or no cause, leaves errorContext unchanged, and true is returned
    // either way.
    protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
        
       Throwable t = status.getException();
       if(t instanceof CLIExecutionException){
           CLIExecutionException e = (CLIExecutionException) t;
           errorContext.setSimpleErrorDescription(e.getExecutionMessage());
       }
        
        return true;
    }

    protected File getConfigurationFile(String name) {
        return new File( getConfigurationFolder(), name );
    }
    
    // Re-reads the install folder and folder name from the contexts on every call, so the result
    // follows the current profile and configuration.
    protected File getConfigurationFolder() {
        File installFolder = getInstallFolder();
        IConfigurationContext configuration = getContextProvider().getContext(
                IConfigurationContext.class );
        return new File( installFolder, configuration.get( ServerConfigurationKeys.CONFIGURATION_FOLDER_NAME ) );
    }
    
    protected File getInstallFolder() {
        IProfile profile = getContextProvider().getContext(
                IProfileP2Context.class ).getProfile();
        // Uses the standard p2 install folder property of the profile. If that property is absent,
        // the File constructor receives null and throws NullPointerException.
        return new File( profile.getProperty( "org.eclipse.equinox.p2.installFolder" ) );
    }
        
	protected File getServerDefinitionFile() {
		return getConfigurationFile("server.definition");
	}
	
	public File getInitialServerDefinitionFile() {
		return getConfigurationFile("initial.server.definition");
	} 

}
