/*
 * Stops a running server installation before it is replaced. doRun stops the Windows service when
 * the install runs as a service on win32, and otherwise stops the process. It reads shutdown.port
 * and shutdown.sequence from the .control file under the base directory, sends the sequence over a
 * local socket, then checks the listening port from config.ini to see whether the server still
 * answers. If the control file cannot be read but the server still answers, it falls back to the
 * inherited launch with --stop. On Windows it finally waits until the installation directory can
 * be renamed.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.fileutil.WindowsNativeException;
import com.privavik.pulse.client.common.fileutil.WindowsService;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonMainFootPrintPathKeys;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({ IBaseDirectoryContext.class, IDeliveryInstallOptionsContext.class })
public class DeliveryServerStopProcessor extends DeliveryServerLaunchProcessor {

	// Returns true only after setting a simple description: either the message of the two
	// processor-specific exceptions, or a hint about a locked service registry for Windows error
	// code 2.
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		if (status.getException() instanceof InvalidControlFileException
				|| status.getException() instanceof UnableToStopServerException) {
			context.setSimpleErrorDescription(status.getException().getMessage());
			return true;

		} else if (status.getException() instanceof WindowsNativeException
				&& ERROR_FILE_NOT_FOUND == ((WindowsNativeException) status.getException()).getErrorCode()) {

			context.setSimpleErrorDescription(
					"The Windows services could not be accessed potentially due to a lock by another application. "
							+ "Please close all windows and applications that display or modify the service registry, for example the Services Control Panel, and try again. "
							+ "If the issue persists, restart this system.");
			return true;
		}

		return false;
	}

	@Override
	protected void doRun() throws Exception {
		IDeliveryInstallOptionsContext installOptions = getContextProvider()
				.getContext(IDeliveryInstallOptionsContext.class);

		// Stopping through the service is used only on win32; a service install on any other OS
		// goes through the process path.
		if (installOptions.isInstallAsService() && "win32".equals(Platform.getOS())) {
			stopService();
		} else {
			stopExecutable();
		}
	}

	private void stopService() throws WindowsNativeException {
		final WindowsService service = new WindowsService("privavik_sdc");
		// dispose runs even if stop throws, so the service handle is released either way.
		if (service.open()) {
			try {
				service.stop();
			} finally {
				service.dispose();
			}
		} else {
			throw new IllegalStateException("Could not start the server service");
		}
	}

	private void stopExecutable() throws IOException, InvalidControlFileException, UnableToStopServerException {
		if ("win32".equals(Platform.getOS())) {
			// an installation directory that can be renamed is not held by a running server
			IBaseDirectoryContext baseDirectoryContext = getContextProvider()
					.getContext(IBaseDirectoryContext.class);
			File root = baseDirectoryContext.getBaseDirectory();
			String name = getContextProvider().getContext(IConfigurationContext.class)
					.get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
			File installDirectory = new File(root, name);
			if (!installDirectory.exists()) {
				// assume no need to clean up as we are not installed
				return;
			}

			File checkFile = new File(root, name + ".check");
			// A successful rename is undone at once so the directory keeps its name, and in that
			// case no stop is attempted at all.
			if (installDirectory.renameTo(checkFile)) {
				checkFile.renameTo(installDirectory);
				return;
			}
		}

		Properties controlProperties;
		// Any failure to read the control file, including a missing file, switches to the legacy
		// path, which acts only while the listening port still accepts connections.
		try {
			controlProperties = getControlProperties();
		} catch (final Exception e) {
			if (isRunning()) {
				InstallLog.io().log(Level.WARNING, "Unable to read .control file, falling back to legacy stop logic", e);
				// The legacy stop goes through the parent's launch, to which this class
				// contributes the --stop argument and a handleProcess that waits for the process
				// to exit.
				launchExecutable();
				if ("win32".equals(Platform.getOS())) {
					waitForFullShutdown();
				}
			}
			return;
		}

		// An empty or missing shutdown entry, or a closed control port, returns quietly here and
		// leaves the decision to the running checks below.
		stopServerViaSocketConnection(controlProperties);

		// wait for final nudges
		try {
			Thread.sleep(5000);
		} catch (final InterruptedException ignored) {
		}

		// The server counts as stopped once a connection to its HTTP listening port fails; the
		// checks come after 5 s and again after 15 s more before giving up.
		if (isRunning()) {
			// wait another 15 seconds, then give up :-(
			try {
				Thread.sleep(15000);
			} catch (final InterruptedException ignored) {
			}
			if (isRunning()) {
				throw new UnableToStopServerException(
						"The currently installed server is not cleanly shutting down; after 30 seconds waiting for server process to clean up, it is still running. Manually kill the process and try again.",
						null);
			}
		}

		// On Windows the rename check of waitForFullShutdown follows, so the step returns only
		// once the install directory is free.
		if ("win32".equals(Platform.getOS())) {
			waitForFullShutdown();
		}
	}

	private void stopServerViaSocketConnection(Properties controlProperties) throws UnableToStopServerException {
		String shutdownPort = controlProperties.getProperty("shutdown.port");
		String shutdownSequence = controlProperties.getProperty("shutdown.sequence");
		if (shutdownPort == null || shutdownPort.length() == 0 || shutdownSequence == null
				|| shutdownSequence.length() == 0) {
			InstallLog.io().log(Level.INFO, "Local server is not running, no need to connect to server.");
			return;
		}
		// A non-numeric port throws NumberFormatException, which is not caught here.
		int port = Integer.parseInt(shutdownPort);

		InstallLog.io().info("Connecting to 127.0.0.1:" + port + ".");

		Socket socket;
		try {
			socket = new SocketTest().connect("127.0.0.1", port);
		} catch (final IOException e) {
			InstallLog.io().log(Level.INFO,
					"Local server is not listening on control port, we will assume it was hard killed without cleaning up control file.");
			return;
		}
		try {
			final InputStream input = socket.getInputStream();
			final OutputStream output = socket.getOutputStream();
			// The read below may wait up to 180000 ms, three minutes, for the reply; a timeout
			// surfaces as an IOException and becomes UnableToStopServerException.
			socket.setSoTimeout(180000);

			InstallLog.io().info("Sending the shutdown sequence to running server");
			StreamServices.copy(new ByteArrayInputStream(shutdownSequence.getBytes("UTF-8")), output);
			output.flush();

			final int response = input.read();
			if (response != '*') {
				throw new UnableToStopServerException(
						"Unable to stop server as we received an error response back for the shutdown request [error: "
								+ response + "]",
						null);
			}
			InstallLog.io().info("Local running server has been shutdown cleanly.");
		} catch (final IOException e) {
			throw new UnableToStopServerException(
					"Unable to stop server as we received a fatal communication error while communicating with the running server",
					e);
		} finally {
			// close runs on every path and its failures are ignored, so they cannot mask the
			// outcome above.
			try {
				socket.close();
			} catch (final Exception ignored) {
			}
		}
	}

	// A config.ini problem is thrown as InvalidControlFileException rather than reported as not
	// running, because getServerURL runs outside the try.
	private boolean isRunning() throws InvalidControlFileException {
		final URL url = getServerURL();
		try {
			new SocketTest().connect(url.getHost(), url.getPort()).close();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private URL getServerURL() throws InvalidControlFileException {
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(IBaseDirectoryContext.class);
		File root = baseDirectoryContext.getBaseDirectory();
		File configIni = new File(root, "server/configuration/config.ini");
		if (!configIni.isFile()) {
			throw new InvalidControlFileException(
					"Unable to read the existing server's configuration/config.ini file which is required to exist to cleanly shut down the server.",
					null);
		}
		try {
			final SortedProperties properties = new SortedProperties();
			properties.load(configIni);
			return new URL("http://127.0.0.1:" + properties.getProperty("listening.port"));
		} catch (final Exception e) {
			throw new InvalidControlFileException(
					"Unable to determine URL back to running server, review configuration of the server installation (expected listening.port in config.ini)",
					e);
		}
	}

	/** @return the installed server's control properties */
	private Properties getControlProperties() throws InvalidControlFileException {
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(IBaseDirectoryContext.class);
		File root = baseDirectoryContext.getBaseDirectory();
		final File controlFile = new File(root, ".control");
		if (!controlFile.isFile()) {
			throw new InvalidControlFileException(
					"Unable to locate the control file of the existing server.  Please restart the server and try again.",
					null);
		}

		// Plain java.util.Properties is used here, and the stream is closed in finally whether or
		// not load succeeds.
		final Properties result = new Properties();
		try {
			final InputStream input = new BufferedInputStream(new FileInputStream(controlFile));
			try {
				result.load(input);
				return result;
			} finally {
				input.close();
			}
		} catch (final IOException e) {
			throw new InvalidControlFileException(
					"Unable to parse the control file of the existing server.  Please restart the server and try again.",
					e);
		}
	}

	// Retries the rename-and-restore test up to 60 times with 2 s pauses, about 118 s at most.
	// After each decrement i runs from 59 down to 0. The last failure, at i == 0, skips the pause,
	// logs a warning and throws IllegalStateException.
	private void waitForFullShutdown() {
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(IBaseDirectoryContext.class);
		File root = baseDirectoryContext.getBaseDirectory();
		String name = getContextProvider().getContext(IConfigurationContext.class)
				.get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
		File installDirectory = new File(root, name);
		// A missing install directory cannot be held by anything, so there is nothing to wait for.
		if (!installDirectory.exists()) {
			return;
		}
		File checkFile = new File(root, name + ".check");
		int i = 60;
		while (i-- > 0) {
			if (installDirectory.renameTo(checkFile)) {
				checkFile.renameTo(installDirectory);
				break;
			}

			if (i != 0) {
				try {
					Thread.sleep(2000);
				} catch (Exception ex) {
				}
			} else {
				InstallLog.install().log(Level.WARNING,
						"Server installation directory is locked.  Manually terminate defunct deliveryCenterServer.exe processes and close all Explorer windows and applications which reference "
								+ installDirectory);
				throw new IllegalStateException(
						"Server installation directory is locked.  Manually terminate defunct deliveryCenterServer.exe processes and close all Explorer windows and applications which reference "
								+ installDirectory);
			}
		}
	}

	@Override
	protected void addExtraCommandLineArguments(List<String> commands) {
		super.addExtraCommandLineArguments(commands);
		commands.add("--stop");
	}

	@Override
	public boolean isCancelBlocked() {
		// Returning false leaves cancel available while the stop runs.
		return false;
	}

	@Override
	protected void handleProcess(IProcessSpawn process) {
		// The loop leaves once exitValue returns without IllegalThreadStateException, checking
		// every 250 ms; an interrupt ends the wait early.
		while (true) {
			try {
				process.exitValue();
				break;
			} catch (final IllegalThreadStateException ignoreAndLoop) {
			}

			try {
				Thread.sleep(250);
			} catch (final InterruptedException ignored) {
				break;
			}
		}
	}

	// Windows error code 2, which describeError matches against WindowsNativeException.
	private static final int ERROR_FILE_NOT_FOUND = 2;

	public class InvalidControlFileException extends Exception {
		private static final long serialVersionUID = -8076068298423227149L;

		public InvalidControlFileException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public class UnableToStopServerException extends Exception {
		private static final long serialVersionUID = -8076068298423227149L;

		public UnableToStopServerException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
