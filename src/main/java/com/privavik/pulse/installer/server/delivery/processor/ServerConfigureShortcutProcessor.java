/*
 * Sets the p2 profile context's alternate executable to <main directory>/<executable name>, adding
 * .exe only on Windows. For example, main directory pulse and name configure give
 * pulse/configure.exe on win32 and pulse/configure elsewhere.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({IProfileP2Context.class, IConfigurationContext.class})
@ConfigurationConsumer ({ServerConfigureShortcutKeys.class, CommonMainFootPrintPathKeys.class})
public class ServerConfigureShortcutProcessor extends ProcessorWithFatalErrorHandling {

    public ServerConfigureShortcutProcessor(){
    	
    }
    
    @Override
    protected boolean describeError(IStatus status,
            IUnexpectedErrorContext errorContext) {
        // Returns false without filling in the error context.
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
            throws Exception {
        
        String basePath = getContextProvider().getContext(
                IConfigurationContext.class).get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
        
        IProfileP2Context profileContext = getContextProvider().getContext(
                IProfileP2Context.class);
        
        IConfigurationContext configurationContext = getContextProvider().getContext(
                IConfigurationContext.class);
        
        // The parts are joined with a forward slash on every platform.
        String startMenuName = basePath+"/"+
            configurationContext.get(ServerConfigureShortcutKeys.EXECUTABLE_NAME);
        
        // Platform.getOS() returns win32 on Windows; every other OS gets the name without an
        // extension.
        profileContext.setAlternateExecutable(startMenuName + ("win32".equals(Platform.getOS())?".exe":""));
        
        return SequenceResult.createNext();
    }

}
