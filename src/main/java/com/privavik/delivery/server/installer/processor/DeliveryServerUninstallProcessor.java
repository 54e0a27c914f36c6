/*
 * Removes a server installation. On win32 or linux, when the install options mark it as a service,
 * the registered service is deleted first. The base directory is then deleted recursively with up
 * to five attempts, and finally the server's entry is removed from the registry. A directory that
 * still exists after the attempts does not stop the step.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.client.common.fileutil.WindowsNativeException;
import com.privavik.pulse.client.common.fileutil.WindowsService;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer({ IBaseDirectoryContext.class, IDeliveryInstallOptionsContext.class })
public class DeliveryServerUninstallProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		IDeliveryInstallOptionsContext installOptions = getContextProvider()
				.getContext(IDeliveryInstallOptionsContext.class);

		// Services are removed only on win32 and linux; elsewhere the service flag is ignored.
		if (installOptions.isInstallAsService() && "win32".equals(Platform.getOS())) {
			deleteWindowsService();
		} else if (installOptions.isInstallAsService() && "linux".equals(Platform.getOS())) {
			deleteLinuxService();
		}

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// remove recursively the whole server directory, retrying a limited number of times
		int maxTries = 5;
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(IBaseDirectoryContext.class);
		File serverDir = baseDirectoryContext.getBaseDirectory();
		// Each pass resets the remaining work to 100 and gives 80 of it to the delete, then sleeps
		// 5 s before checking whether the directory is gone. After five passes the loop ends even
		// if the directory still exists.
		while (serverDir.exists() && maxTries > 0) {
			maxTries--;
			progress.setWorkRemaining(100);
			PlatformServices.getInstance().deleteAll(serverDir, progress.newChild(80));
			// if the process is not complete, try again
			Thread.sleep(5000);
		}

		// Runs whatever the outcome of the delete loop.
		DeliveryCenterRegistry.getInstance().removeGuid("delivery.center.server");

		return SequenceResult.createNext();
	}

	private void deleteLinuxService() throws IOException {
		LinuxService linuxService = new LinuxService("privavik-sdc");
		// Removal is attempted only for a service that exists, so an install without one passes
		// through.
		if (linuxService.exists()) {
			linuxService.remove();
		}
	}

	private void deleteWindowsService() throws WindowsNativeException {
		final WindowsService service = new WindowsService("privavik_sdc");
		try {
			// A failed open only logs a warning. A successful open removes the service and
			// disposes the handle even if remove throws.
			if (service.open()) {
				try {
					service.remove();
				} finally {
					service.dispose();
				}
			} else {
				InstallLog.io().log(Level.WARNING,
						"Unable to connect to the privavik_scd service; proceeding without touching service");
			}
		} catch (final WindowsNativeException e) {
			// 2 is ERROR_FILE_NOT_FOUND
			if (e.getErrorCode() != 2) {
				// Any other native error is rethrown; error 2 is taken to mean the service is
				// already gone.
				throw e;
			} else {
				InstallLog.io().log(Level.WARNING,
						"Unable to open existing service [privavik_sdc]; will assume service already removed");
			}
		}
	}
}
