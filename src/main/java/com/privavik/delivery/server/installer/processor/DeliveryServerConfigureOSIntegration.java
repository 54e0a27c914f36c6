/*
 * Sets up how the installed server starts with the operating system. When the install options ask
 * for a service, a Windows service or Linux service is registered for the server executable.
 * Otherwise it goes to the startup-shortcut step, which does nothing. The executable path is the
 * base directory plus the configured main directory name and executable file name. describeError
 * turns two known Windows service errors into guidance for the user.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.client.common.fileutil.WindowsNativeException;
import com.privavik.pulse.client.common.fileutil.WindowsService;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonMainFootPrintPathKeys;
import com.privavik.pulse.installer.server.delivery.processor.LaunchPulseServerKeys;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({
        IDeliveryInstallOptionsContext.class,
        IBaseDirectoryContext.class,
        IConfigurationContext.class
    })
@ConfigurationConsumer({
    CommonMainFootPrintPathKeys.class,
    LaunchPulseServerKeys.class,
    DeliveryServerConfigureShortcutsKeys.class
    })
public class DeliveryServerConfigureOSIntegration extends ProcessorWithFatalErrorHandling {

    private static final int ERROR_FILE_NOT_FOUND = 2; // The system cannot find the file specified.
    private static final int ERROR_SERVICE_MARKED_FOR_DELETE = 1072; // The specified service has been marked for deletion.

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        Throwable exception = status.getException();
        if (exception instanceof WindowsNativeException) {
            WindowsNativeException ex = (WindowsNativeException) exception;
            if (ERROR_SERVICE_MARKED_FOR_DELETE == ex.getErrorCode()) {
                String additionalInfo = "The server could not be installed as a service because Windows has locked the service registry. Please close all windows and applications that display or modify the service registry, for example the Services Control Panel, and try again.";
                context.setSimpleErrorDescription(additionalInfo);
                return true;
            } else if (ERROR_FILE_NOT_FOUND == ex.getErrorCode()) {
                String additionalInfo = "The server could not be installed as a service because Windows is not allowing direct access to this service entry. Please close all windows and applications that display or modify the service registry, for example the Services Control Panel, and try again. If problems persist, restart this system.";
                context.setSimpleErrorDescription(additionalInfo);
                return true;
            }
        }
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IDeliveryInstallOptionsContext installOptions = getContextProvider()
                .getContext(IDeliveryInstallOptionsContext.class);
        
        // A service is created only on win32 or linux with the as-service option. Every other
        // combination, including other operating systems, takes the shortcut path.
        if (installOptions.isInstallAsService() && "win32".equals(Platform.getOS())) {
            createWindowsService(monitor);
        } else if (installOptions.isInstallAsService() && "linux".equals(Platform.getOS())) {
            createLinuxService(monitor);
        } else {
            createStartupShortcut(monitor);
        }
        return SequenceResult.createNext();
    }

    private void createLinuxService(IProgressMonitor monitor) throws IOException {
        LinuxService linuxService = new LinuxService("privavik-sdc");

        // An existing Linux service is left as it is and no settings are updated, unlike the
        // Windows path, which removes and recreates its service.
        if (linuxService.exists()) {
            return;
        }
        File baseDirectory = getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory();

        String mainDirectoryName = getContextProvider().getContext(IConfigurationContext.class)
                .get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);

        String executableFileName = getContextProvider().getContext(IConfigurationContext.class)
                .get(LaunchPulseServerKeys.EXECUTABLE_FILENAME);

        File serverDir = new File(baseDirectory, mainDirectoryName);
        
        // All settings are applied before create, which receives the monitor.
        linuxService.setContextProvider(getContextProvider());
        linuxService.setExecutableFileName(executableFileName);
        linuxService.setServerDir(serverDir);
        linuxService.setExecutable(new File(serverDir, executableFileName));
        linuxService.create(monitor);
    }

	// Intentionally empty, so the non-service path adds no OS integration.
	private void createStartupShortcut(IProgressMonitor monitor) {
        //no shortcut is created on startup
    }

    private void createWindowsService(IProgressMonitor monitor) throws IOException, WindowsNativeException {
        WindowsService winService = new WindowsService("privavik_sdc");
        // If a service with this name already opens, it is removed and its handle disposed, and a
        // new instance is built before the new service is configured.
        if (winService.open()) {
            try {
                winService.remove();
            } finally {
                winService.dispose();
            }
            winService = new WindowsService("privavik_sdc");
        }

        // With normal error control and auto start, the service launches at boot in its own
        // process.
        winService.setErrorControl(WindowsService.ErrorControl.SERVICE_ERROR_NORMAL);
        File baseDirectory = getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory();
        String mainDirectoryName = getContextProvider().getContext(IConfigurationContext.class).get(
                CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);

        String executableFileName = getContextProvider().getContext(IConfigurationContext.class).get(
                LaunchPulseServerKeys.EXECUTABLE_FILENAME);

        File serverDir = new File(baseDirectory, mainDirectoryName);
        winService.setPath(new File(serverDir, executableFileName));

        winService.setServiceDisplayName("Privavik Secure Delivery Center");
        winService.setServiceType(Collections.singleton(WindowsService.ServiceType.SERVICE_WIN32_OWN_PROCESS));
        winService.setStartType(WindowsService.StartType.SERVICE_AUTO_START);
        try {
            // If the removal above left the old service marked for deletion, createNew can fail
            // with code 1072, which describeError reports. The handle is disposed whether or not
            // creation succeeds.
            winService.createNew();
        } finally {
            winService.dispose();
        }
    }
}
