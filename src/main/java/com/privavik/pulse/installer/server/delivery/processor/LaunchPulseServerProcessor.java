/*
 * Starts the Pulse server executable through the inherited profile launch, then polls an HTTP
 * heartbeat URL until it answers 200 or a configured time limit runs out. The executable is looked
 * up inside the configured main directory of the install folder. Once the process is spawned, it
 * is published in the server process context and a shutdown runnable is added to the undo context,
 * so undoing the install stops the server. Running out of time raises a TimeoutException whose
 * configured message becomes the error description.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.offline.perform.LaunchProfileProcessor;
import com.privavik.pulse.installer.server.delivery.common.ExecutableNameService;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerProcessContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({IUndoInstallContext.class, IPulseServerSettingsContext.class})
@ContextProvider(IPulseServerProcessContext.class)
@ConfigurationConsumer({LaunchPulseServerKeys.class, CommonMainFootPrintPathKeys.class})
public class LaunchPulseServerProcessor extends LaunchProfileProcessor {
	@Override
	protected String getExecutableFilename(IProfile profile, SubMonitor aMonitor) {
		// The name comes only from configuration; the profile and monitor arguments are not used.
		return ExecutableNameService.getExecutableFilename(getContextProvider().getContext(IConfigurationContext.class), LaunchPulseServerKeys.EXECUTABLE_FILENAME);
	}

	@Override
	protected File getExecutableFile(String installDir, String filename) {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		String mainFolder = configurationContext.get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
		File mainDir = new File(installDir, mainFolder);
		// For example, installDir "/opt/pulse", main folder "server" and filename "pulse" give
		// "/opt/pulse/server/pulse".
		return new File(mainDir, filename);
	}

	@Override
	protected void handleProcess(IProcessSpawn serverProcess) {
		// Puts the spawned process into the context this class provides, where later steps can
		// reach it.
		getContextProvider().getContext(IPulseServerProcessContext.class).setServerProcess(serverProcess);
		
		IUndoInstallContext undoInstallContext = getContextProvider().getContext(IUndoInstallContext.class);
		// The undo step is added only after a process exists, so undoing the install runs the stop
		// processor against a started server.
		undoInstallContext.addUndoRunnable(new ShutdownServerRunnable());
	}

	
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// The monitor is split into 5 units and the launch gets 4; the wait below reports no
		// progress.
		SequenceResult result = super.runWithErrorHandling(SubMonitor.convert(monitor, 5).newChild(4));
	
		// Runs only if the launch returned normally; the launch result is returned only after the
		// server answers 200.
		waitForServerResponse();
		
		return result;
	}
	
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		Throwable t = status.getException();
		// Timeouts are described by their configured message here; every other error falls through
		// to the parent's handling.
		if (t instanceof TimeoutException) {
			errorContext.setSimpleErrorDescription(t.getMessage());
			return true;
		}
		return super.describeError(status, errorContext);
	}	

	
	private void waitForServerResponse() throws TimeoutException, InterruptedException {
		IPulseServerSettingsContext sc = getContextProvider().getContext(IPulseServerSettingsContext.class);
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		
		String url = "http://" + sc.getHostname() + ":" + sc.getPort() + configurationContext.get(LaunchPulseServerKeys.HEARTBEAT_PATH);
		try {
			waitForOKResponse(new URL(url), configurationContext.get(LaunchPulseServerKeys.TIMEOUT).intValue());
		} catch (MalformedURLException e) {
			// A bad host, port or path surfaces as IllegalArgumentException rather than a timeout.
			throw new IllegalArgumentException("Could not parse URL [" + url + "]", e);
		}
		
	}
	
	private void waitForOKResponse(URL url, long timeout) throws TimeoutException, InterruptedException {
		// The deadline is wall-clock time. Polls run about once a second, and a single poll can
		// block up to 30 s while connecting and 30 s more while waiting for the answer, so the last
		// attempt may finish after the deadline.
		long finishAt = System.currentTimeMillis() + timeout;
		// Keeps only the latest I/O failure; it stays null when every poll got a non-200 answer,
		// or when a zero or negative limit means no poll runs at all.
		IOException lastException = null;
		while(System.currentTimeMillis() < finishAt) {
			try {
				// Any other status code is not an error, so polling just continues.
				if (HttpURLConnection.HTTP_OK == getResponseCodeFrom(url))
					return;
			} catch (IOException exception) {
				lastException = exception;
			}
			
			// Waits after every unsuccessful poll; an interrupt escapes as InterruptedException
			// and ends the wait.
			Thread.sleep(1000);
		}
		
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		// The last I/O failure, if any, becomes the cause.
		throw new TimeoutException(configurationContext.get(LaunchPulseServerKeys.ERROR_TIMEOUT), lastException);
	}

	
	
	private int getResponseCodeFrom(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// The 30 second limits apply to establishing the connection and to reading the answer.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.connect();
			return connection.getResponseCode();
		} finally {
			// Disconnects even when connecting or reading the status throws.
			connection.disconnect();
		}
	}

	@Override
	protected void addExtraCommandLineArguments(List<String> arguments) {
		// Equinox launcher options that open the OSGi console and send log output to it.
		arguments.add("-console");
		arguments.add("-consolelog");
	}
	
	// An inner class, so it uses the enclosing processor's context provider when it runs.
	public class ShutdownServerRunnable implements IUndoRunnable {
		/**
		 * Created with the runnable, so the work estimate can be asked for before run.
		 */
		StopServerProcessor stopServer = new StopServerProcessor();
		
		@Override
		public IStatus run(IProgressMonitor aMonitor) {
			// The stop processor is initialised at run time with the same context provider, an ID
			// string and an empty set.
			stopServer.init(getContextProvider(), "$pulse.stop.server$", new TreeSet<String>()); //XXX add bundle Id
			stopServer.run(aMonitor);
			// Returns OK without looking at how the stop processor finished.
			return Status.OK_STATUS;
		}

		
		
		@Override
		public void cleanup(IProgressMonitor aMonitor) {
		}

		@Override
		public int getWorkEstimate() {
			// Progress weight is the stop processor's total work.
			return stopServer.getTotalWork();
		}
		
	}

}
