package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.fileutil.WindowsNativeException;
import com.privavik.pulse.client.common.fileutil.WindowsService;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.ICancelBlockingProcessor;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerProcessContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonMainFootPrintPathKeys;
import com.privavik.pulse.installer.server.delivery.processor.LaunchPulseServerKeys;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

@ContextProvider(IPulseServerProcessContext.class)
@ContextConsumer({
	IBaseDirectoryContext.class,
	IUndoInstallContext.class,
	IConfigurationContext.class,
	IDeliveryInstallOptionsContext.class,
	IPulseServerSettingsContext.class,
	IInstallerWarningContext.class
})
@ContextOptionalConsumer({
	IDeliveryDataDirContext.class
})
@ConfigurationConsumer({
	LaunchPulseServerKeys.class,
	CommonMainFootPrintPathKeys.class
})
public class DeliveryServerLaunchProcessor extends ProcessorWithFatalErrorHandling implements ICancelBlockingProcessor {
	
	// Thrown when no server log file exists LOG_TIMEOUT after launch, and the port still refuses
	// connections.
	public class ServerDidNotLaunchException extends IOException {
		private static final long serialVersionUID = 6969823854317557698L;
	
		public ServerDidNotLaunchException() {
			super("Server did not start up. No log file could be found. This is " +
					"commonly an operating system compliance issue. Check that your system " +
					"meets the minimum requirements to run the server.");
		}
	}
	
	// 5 * 60 * 1000 = 300000 ms. The exception messages below say "5 minutes", so they must change
	// with this value.
	private static final long CONNECT_TIMEOUT = 5 * 60 * 1000; // server connect timeout
	
	// 2 * 60 * 1000 = 120000 ms. This is shorter than CONNECT_TIMEOUT, so a missing log is
	// reported before the general timeout fires.
	private static final long LOG_TIMEOUT = 2 * 60 * 1000; // log file timeout
	
	// Thrown when the log file exists but the port still refuses connections after
	// CONNECT_TIMEOUT. The server log is copied into the installer log first.
	public class ServerLaunchFailedException extends IOException {
		private static final long serialVersionUID = -6928184153755539463L;
	
		public ServerLaunchFailedException() {
			super("Server did not start up cleanly in 5 minutes. The server " +
					"logged some messages and either aborted or did not " +
					"complete startup cleanly. This is commonly a firewall " +
					"or permissions issue.");
		}
	}
	
	// Thrown when the log location is unknown (no data dir) or when an already-running Windows
	// service never answers.
	public class ServerLaunchFailedUnknownReasonException extends IOException {
		private static final long serialVersionUID = -6928184153755539463L;
	
		public ServerLaunchFailedUnknownReasonException() {
			super("Server did not start up cleanly in 5 minutes. The server " +
					"failed to launch for an unknown reason. It is probable that " +
					"your system does not meeting the minimum requirements to " +
					"run the server.");
		}
	}

	// Maps the three launch exceptions to plain descriptions. Returns false for any other
	// exception, so the default error handling applies.
	protected boolean describeError(IStatus status, 
			IUnexpectedErrorContext context) {
		if (status.getException() instanceof ServerDidNotLaunchException) {
			String message = "The server did not start up and no log file was produced. Typically this is indicative " +
					"of a low-level operating system incompatibility running the software.";
			if ("linux".equals(Platform.getOS())) {
				message += " On Linux, this can be due to 32-bit libraries missing on a 64-bit operating system install.";
			}
			context.setSimpleErrorDescription(message);
			return true;
		} else if (status.getException() instanceof ServerLaunchFailedException) {
			context.setSimpleErrorDescription("The server did not start up cleanly though a log file was produced. " +
		"Typically this is indicative of a misconfiguration such as the hostname or port being incorrect or " +
		"some other system service disrupting the process from running cleanly.");
			return true;
		} else if (status.getException() instanceof ServerLaunchFailedUnknownReasonException) {
			String message = "The server did not start up in the allocated 5 minutes. This can occur due to low-level " +
			"operating system incompatibilities running the software or misconfiguration of the hostname or port.";
			
			if ("linux".equals(Platform.getOS())) {
				message += " On Linux, this can be due to 32-bit libraries missing on a 64-bit operating system install.";
			}			
			context.setSimpleErrorDescription(message);
			return true;
		}
		
		return false;
	}

	private static final String NOHUP_PATH = "/usr/bin/nohup";

	// Runs on the LaunchJob thread. The service options only apply on win32 and linux; on any
	// other OS the executable is launched even when service install was chosen.
	protected void doRun() throws Exception {
		IDeliveryInstallOptionsContext optionsContext = 
			getContextProvider().
				getContext(IDeliveryInstallOptionsContext.class);
		
		// There are three ways to launch the server:
		// 1) As a Windows service
		// 2) As a Linux service
		// 3) Regular launch
		if (optionsContext.isInstallAsService() && 
				"win32".equals(Platform.getOS())) {
			launchWindowsService();
		} else if (optionsContext.isInstallAsService() && 
				"linux".equals(Platform.getOS())) {
			launchLinuxService();
		} else {
			launchExecutable();
		}
	}
	
	// Starts the init script, then waits for the port. Every IOException, including the timeout
	// exceptions thrown in the loop, ends up as an installer warning, so the install still
	// continues.
	private void launchLinuxService() throws IOException {
		File service = new File("/etc/init.d/privavik-sdc");
		try {
			PlatformServices.getInstance().exec(
					service.getParentFile(), 
					new String[] { service.getAbsolutePath(), "start" });
			
			// now in order to make sure we are viable in some way shape or form
			// we will have to wait for the server to respond, we do so in
			// 5 second increments
			int port = 
				getContextProvider().getContext(
						IPulseServerSettingsContext.class).getPort();
			
			// make sure we see a file created in the log folder
			// after LOG_TIMEOUT if we do not then we assume we are not
			// compatible for our required system and we throw
			// ServerDidNotLaunchException
			long logTimeout = System.currentTimeMillis() + LOG_TIMEOUT;
			
			// right so continue to check for 5 minutes. If after five
			// minutes, we still do not have a good connection to the server
			// we throw a more generic ServerLaunchFailedException
			long timeout = System.currentTimeMillis() + CONNECT_TIMEOUT;
			while (true) {
				try {
					// Sleep comes before the first probe, which gives the init script time to
					// start. An interrupt returns as if the launch had succeeded.
					Thread.sleep(5000); // 5 second sleeps
				} catch (InterruptedException ie) {
					return;
				}

				try {
					// try to reach the server
					Socket s = new SocketTest().connect("127.0.0.1", port);
					s.close();
					
					// wow ding ding ding we are done
					return;
				} catch (IOException ioe) {
					// ignore, we will retry
				}
				
				// if we do not know where the log is, only the main timeout
				// can tell us that the launch failed
				if (getServerLog() == null) {
					if (System.currentTimeMillis() > timeout) {
						throw new ServerLaunchFailedUnknownReasonException();
					}
					continue;
				}
				
				// no log file after LOG_TIMEOUT means the server never started
				if (!getServerLog().isFile() && 
						System.currentTimeMillis() > logTimeout) {
					throw new ServerDidNotLaunchException();
				}
				
				// now we are launched and all, but we have not connected
				// appropriately, lets continue to add in extra protection
				// that we may need because maybe the user ran the server
				// attempted to do something bad, so the server aborted. If
				// we of course see this, we must abort.
				// ^ Or generally speaking the server just did not launch
				// for whatever reason and we have waited long enough
				if (System.currentTimeMillis() > timeout) {
					appendServerLogToInstallerLog();
					throw new ServerLaunchFailedException();
				}
				// we will continue otherwise and retry
			}
		} catch (IOException ioe) {
			getContextProvider().getContext(
					IInstallerWarningContext.class).addWarning(
						new Status(IStatus.WARNING,
							"com.privavik.pulse.installer.server.delivery",
							"Server installed, but could not be cleanly " +
							"launched. Please check your log files for " +
							"further details regarding the server's launch.",
							ioe));
			// The warning has been recorded; returning normally lets the installation finish.
			return;
		}
	}
	
	// Starts the "privavik_sdc" service. If open() fails, this throws. A start() that succeeds
	// returns without probing the port. The port is only waited on when the service reports it is
	// already running.
	private void launchWindowsService() throws WindowsNativeException {
		WindowsService service = new WindowsService("privavik_sdc");
		if (service.open()) {
			try {
				service.start();
			} catch (IllegalStateException ise) {
				// special case handling if the service is reported as already
				// running. In this case we should wait for the server to start
				// up and connect
				if (isServerAlreadyRunning(ise)) {
					try {
						waitForServiceToStart();
					} catch (IOException ioe) {
						// Keeps the service's own message and chains the IOException as the cause.
						throw 
							(IllegalStateException)
								new IllegalStateException(
									"Service failed to start: " + 
										ise.getMessage()).initCause(ioe).
								fillInStackTrace();
					}
				} else {
					throw ise;
				}
			} finally {
				service.dispose();
			}
		} else {
			throw new IllegalStateException("Could not start the server service");
		}
	}

	private boolean isServerAlreadyRunning(IllegalStateException ise) {
		// This must match the WindowsService message exactly, including the two spaces. If the
		// wording differs, the already-running case is rethrown as a failure.
		return "Could not start service.  It is already running.".equals(ise.getMessage());
	}

	// Unlike the other loops, this one probes first and sleeps afterwards, and it never checks the
	// log file. An interrupt returns normally.
	private void waitForServiceToStart() throws IOException {
		// now in order to make sure we are viable in some way shape or form
		// we will have to wait for the server to respond, we do so in
		// 5 second increments
		int port =
				getContextProvider().
					getContext(IPulseServerSettingsContext.class).getPort();
		
		// right so continue to check for 5 minutes. If after five
		// minutes, we still do not have a good connection to the server
		// we throw a ServerLaunchFailedUnknownReasonException
		long timeout = System.currentTimeMillis() + CONNECT_TIMEOUT;
		
		while (true) {
			try {
				// try to reach the server
				Socket s = new SocketTest().connect("127.0.0.1", port);
				s.close();
				
				// wow ding ding ding we are done
				return;
			} catch (IOException ioe) {
				// ignore, we will retry
			}
			
			// the server did not launch for whatever reason and we have
			// waited long enough
			if (System.currentTimeMillis() > timeout) {
				appendServerLogToInstallerLog();
				throw new ServerLaunchFailedUnknownReasonException();
			}
			
			// we will continue otherwise after a brief time increment
			try {
				Thread.sleep(5000); // 5 second sleeps
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	// Builds the command line as [nohup] executable, then the extra arguments, then an optional
	// -vmargs section. The process runs with the executable's folder as its working directory.
	protected void launchExecutable() throws IOException {
	    File executable = getExecutableFile();
	
	    List<String> commandLineList = new ArrayList<String>();
	    if ("linux".equals(Platform.getOS())) {
	        // On Linux, nohup is used only when it is present. It keeps the server from receiving
	        // the hangup signal when the installer's session ends.
	        if (new File(NOHUP_PATH).isFile()) {
	            commandLineList.add(NOHUP_PATH);
	        }
	    }
	
	    commandLineList.add(executable.getAbsolutePath());
	
	    addExtraCommandLineArguments(commandLineList);
	
	    boolean foundVMArgs = false;
	    // Strips ".exe" so the ini name is derived from the bare name, e.g. "server.exe" ->
	    // "server.ini".
	    String baseName = executable.getAbsolutePath();
	    if (baseName.endsWith(".exe")) {
	        baseName = baseName.substring(0, baseName.length() - 4);
	    }
	
	    // The ini is always read, but its VM arguments are only used when this command line gets a
	    // -vmargs section.
	    IniContents contents = readVMArgs(new File(baseName + ".ini"));
	
	    {
	        String passThruSystemProperties = System.getProperty("com.privavik.pulse.client.pass.thru.service.id");
	        if (passThruSystemProperties != null) {
	            passThruSystemProperties = passThruSystemProperties.trim();
	
	            if (passThruSystemProperties.length() > 0) {
	                // "-vmargs" must appear exactly once. foundVMArgs tells the next block not to
	                // add it again.
	                commandLineList.add("-vmargs");
	                // Produces e.g. "-Dcom.privavik.pulse.client.pass.thru.service.id=abc".
	                commandLineList.add(MessageFormat.format(propertyFormat,
	                        new Object[] { "com.privavik.pulse.client.pass.thru.service.id", passThruSystemProperties }));
	                foundVMArgs = true;
	            }
	        }
	    }
	
	    {
	        String passThruSystemProperties = System.getProperty("com.privavik.pulse.client.pass.thru.system.properties");
	        if (passThruSystemProperties != null) {
	            passThruSystemProperties = passThruSystemProperties.trim();
	
	            if (passThruSystemProperties.length() > 0) {
	                if (!foundVMArgs) {
	                    commandLineList.add("-vmargs");
	                }
	
	                foundVMArgs = true;
	                // The list property is forwarded itself, so the launched process receives the
	                // same list of names.
	                commandLineList.add(MessageFormat.format(propertyFormat,
	                        new Object[] { "com.privavik.pulse.client.pass.thru.system.properties", passThruSystemProperties }));
	
	                // The value is a comma-separated list of property names. For example "a, b"
	                // gives -Da=<value of a> and -Db=<value of b>, each value trimmed. Names whose
	                // value is unset or blank are skipped.
	                for (String propertyName : passThruSystemProperties.split("\\,")) {
	                    propertyName = propertyName.trim();
	                    String value = System.getProperty(propertyName);
	
	                    if (value != null && value.trim().length() > 0) {
	                        commandLineList.add(MessageFormat.format(propertyFormat, new Object[] { propertyName, value.trim() }));
	                    }
	                }
	            }
	        }
	    }
	
	    // The ini's own VM arguments are appended after the forwarded properties only when a
	    // -vmargs section was started above.
	    if (foundVMArgs) {
	        commandLineList.addAll(contents.vmArgs);
	    }
	
	    /*
	     * Launch the server
	     */
	    {
	        IProcessSpawn process = PlatformServices.getInstance().exec(executable.getParentFile(), commandLineList);
	
	        handleProcess(process);
	    }
	}

	// Registers the process and the undo step before waiting, so undo can stop the server even if
	// the wait below fails. exitValue() reports a still-running process by throwing
	// IllegalThreadStateException, which the catch below relies on.
	protected void handleProcess(IProcessSpawn process) throws IOException {
	    getContextProvider().getContext(IPulseServerProcessContext.class).setServerProcess(process);
	
	    getContextProvider().getContext(IUndoInstallContext.class).addUndoRunnable(new ShutdownServerRunnable());
	
	    /*
	     * Block until we can connect via the network to the server.
	     */
	    int port = getContextProvider().getContext(IPulseServerSettingsContext.class).getPort();
	
	    // make sure we see a file created in the log folder
	    // after LOG_TIMEOUT if we do not then we assume we are not
	    // compatible for our required system and we throw
	    // ServerDidNotLaunchException
	    long logTimeout = System.currentTimeMillis() + LOG_TIMEOUT;
	
	    // right so continue to check for 5 minutes. If after five
	    // minutes, we still do not have a good connection to the server
	    // we throw a more generic ServerLaunchFailedException
	    long timeout = System.currentTimeMillis() + CONNECT_TIMEOUT;
	    while (true) {
	        try {
	            int exitValue = process.exitValue();
	
	            // Any exit ends the launch, except exit code 0 on macosx. There the loop keeps
	            // probing the port every 10 seconds.
	            if (exitValue != 0 || !"macosx".equals(Platform.getOS())) {
	                // the process ended: with an error code, or anywhere but
	                // on the mac, this means the server did not start
	                throw new IOException("Server did not start up successfully; exited with " + exitValue);
	            }
	
	            // sleep an additional 10 seconds on the mac, because the
	            // launch script exits cleanly after forking a new JVM
	            try {
	                Thread.sleep(10000);
	            } catch (InterruptedException ie) {
	                // An interrupt returns normally, so the caller treats the launch as
	                // successful.
	                return;
	            }
	        } catch (IllegalThreadStateException itse) {
	            // will be thrown if the process has still not aborted, keep sleep only
	            // 5 seconds between retries rather than 10
	            try {
	                Thread.sleep(5000);
	            } catch (InterruptedException ie) {
	                return;
	            }
	        }
	
	        try {
	            // try to reach the server
	            Socket s = new SocketTest().connect("127.0.0.1", port);
	
	            s.close();
	
	            // wow ding ding ding we are done
	            return;
	        } catch (java.io.IOException ioe) {
	            // ignore, we will retry
	        }
	
	        // if we do not know where the log is, only the main timeout
	        // can tell us that the launch failed
	        if (getServerLog() == null) {
	            if (System.currentTimeMillis() > timeout) {
	                throw new ServerLaunchFailedUnknownReasonException();
	            }
	            continue;
	        }
	
	        // no log file after LOG_TIMEOUT means the server never started
	        if (!getServerLog().isFile() && System.currentTimeMillis() > logTimeout) {
	            throw new ServerDidNotLaunchException();
	        }
	
	        // now we are launched and all, but we have not connected
	        // appropriately, lets continue to add in extra protection
	        // that we may need because maybe the user ran the server
	        // attempted to do something bad, so the server aborted. If
	        // we of course see this, we must abort.
	        if (System.currentTimeMillis() > timeout) {
	            appendServerLogToInstallerLog();
	            throw new ServerLaunchFailedException();
	        }
	    }
	}

	// Resolves <base dir>/<main folder>/<executable name>, adding ".exe" on win32. On other
	// systems, u+x is set on the file before it is returned.
	private File getExecutableFile() throws IOException {
	    File baseDirectory = getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory();
	
	    String mainFolder = getContextProvider().getContext(IConfigurationContext.class).get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME);
	
	    String executableFilename = getContextProvider().getContext(IConfigurationContext.class).get(LaunchPulseServerKeys.EXECUTABLE_FILENAME);
	
	    File installFolder = new File(baseDirectory, mainFolder);
	
	    File executable = new File(installFolder, executableFilename);
	
	    if ("win32".equals(Platform.getOS())) {
	        executable = new File(installFolder, executableFilename + ".exe");
	    } else {
	        Runtime.getRuntime().exec(new String[] { "/bin/chmod", "u+x", executable.getAbsolutePath() }).onExit().join();
	    }
	
	    return executable;
	}

	// Hook for subclasses. Arguments added here come before any "-vmargs", so they go to the
	// executable rather than the VM.
	protected void addExtraCommandLineArguments(List<String> commandLineList) {
		
	}
	
	// Holds the trimmed ini lines that follow the first "-vmargs" line.
	private class IniContents {
	    List<String> vmArgs = new ArrayList<String>();
	}

	// {0} is the property name and {1} its value, e.g. "-Dfoo=bar".
	private static final String propertyFormat = "-D{0}={1}";

	// Runs doRun off the calling thread. A failure is stored in jobException, and done is set in
	// every case, which ends the polling loop in runWithErrorHandling.
	private final class LaunchJob extends Job {
	    volatile Exception jobException;
	    volatile boolean done;
	
	    private LaunchJob(String name) {
	        super(name);
	        this.jobException = null;
	        done = false;
	    }
	
	    protected IStatus run(IProgressMonitor monitor) {
			try {
	            doRun();
	        } catch (Exception e) {
	            jobException = e;
	        }
	        done = true;
	        
	        // Always OK; failure is reported only through jobException.
	        return Status.OK_STATUS;
		}
	
	}

	// When launch is skipped, the executable is still resolved so that it gets its execute bit.
	// Otherwise this blocks until the launch job finishes.
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
	    IDeliveryInstallOptionsContext options = getContextProvider().getContext(IDeliveryInstallOptionsContext.class);
	    if (options.isSkipLaunch()) {
	        // still resolve the executable (and make it executable)
	        getExecutableFile();
	
	        // we are skipping launch, return early
	        return SequenceResult.createNext();
	    }
	
	    // run the launch in a separate job
	    LaunchJob op = new LaunchJob("launch");
	    op.schedule();
	
	    // update monitor via polling
	    SubMonitor sub = SubMonitor.convert(monitor, 10);
	    while (!op.done) {
	        // Each 50 ms tick uses 1/50 of the remaining work. The bar keeps moving however long
	        // the launch takes, but never reaches the end.
	        sub.setWorkRemaining(50);
	        sub.worked(1);
	
	        Thread.sleep(50);
	    }
	
	    if (op.jobException != null) {
	        // Rethrown on this thread so the original exception type reaches the fatal-error
	        // handling.
	        throw op.jobException;
	    }
	
	    // After success, fills the rest of the bar with 20 ticks over about one second.
	    sub.setWorkRemaining(20);
	    for (int i = 0; i < 20; i++) {
	        sub.worked(1);
	        Thread.sleep(50);
	    }
	    
	    return SequenceResult.createNext();
	}

	// Returns an empty list when the file is missing. A read or encoding failure is only logged,
	// and whatever lines were read before the failure are kept.
	private IniContents readVMArgs(File ini) {
	    
	    IniContents result = new IniContents();
	    
	    try {
	        if (ini.exists()) {
	            BufferedReader reader = openWithCorrectEncoding(ini);
	            
	            try {
	                String line;
	                boolean hadVMArgs = false;
	                while ((line = reader.readLine()) != null) {
	                    line = line.trim();
	                    if (hadVMArgs) {
	                        result.vmArgs.add(line);
	                    } else {
	                        if (line.equals("-vmargs")) {
	                            hadVMArgs = true;
	                        }
	                    }
	                }
	            } finally {
	                reader.close();
	            }
	        }
	    } catch (IOException ioe) {
	        InstallLog.io().log(Level.WARNING, "Could not read " + ini.getAbsolutePath() + " or determine its proper encoding in order to put VM args on the command line", ioe);
	    }
	    
	    
	    return result;
	}

	// Peeks at up to 5 bytes: "#ansi" selects ISO-8859-1 and "#utf8" selects UTF-8. Any other
	// start, or a shorter read, uses the platform default charset. The marker stays in the stream
	// and is read back as an ordinary line.
	private BufferedReader openWithCorrectEncoding(File ini) throws FileNotFoundException,
            IOException,
            UnsupportedEncodingException {
        BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(ini));
        String encoding = null;
        // The mark covers 100 bytes, more than the 5 peeked, so reset() returns to the start of
        // the file.
        bufIn.mark(100);
        byte[] peekBuffer = new byte[5];
        int count = bufIn.read(peekBuffer);
        bufIn.reset();
        if (count > 0 && "#ansi".equals(new String(peekBuffer, 0, count, "ISO-8859-1"))) {
            encoding = "ISO-8859-1";
        } else {
            if (count > 0 && "#utf8".equals(new String(peekBuffer, 0, count, "UTF-8"))) {
                encoding = "UTF-8";
            }
        }
        
        if (encoding == null) {
            return new BufferedReader(new InputStreamReader(bufIn));
        } else {
            return new BufferedReader(new InputStreamReader(bufIn, encoding));
        }
	}

	// Undo step that stops the launched server. The stop processor is initialized only when undo
	// actually runs, using this processor's context provider.
	public class ShutdownServerRunnable implements IUndoRunnable {
	
	    DeliveryServerStopProcessor stopServer = new DeliveryServerStopProcessor();
	    
	    public IStatus run(IProgressMonitor monitor) {
	        stopServer.init(getContextProvider(), "$pulse.stop.server$", new TreeSet<String>());
	        stopServer.run(monitor);
	        
	        return Status.OK_STATUS;
	    }
	
	    public void cleanup(IProgressMonitor monitor) {
	        
	    }
	
	    public int getWorkEstimate() {
	        return stopServer.getTotalWork();
	    }
	
	}

	// Ignored because cancel is always blocked.
	public void setBlockedCallback(IBlockedCallback blockedCallback) {
		
	}

	// Cancelling is always blocked while this processor runs.
	public boolean isCancelBlocked() {
		return true;
	}

	// Does nothing when the log location is unknown or the file is missing. Any other failure is
	// swallowed, because this runs just before a launch exception is thrown, and that exception
	// must not be replaced.
	private void appendServerLogToInstallerLog() {
		File log = getServerLog();
		
		if (log == null) {
			return;
		}
		
		if (!log.isFile()) {
			return;
		}
		
		try {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
	
			writer.println("Server log contents contained:");
			writer.println("========================================================================");
			BufferedReader reader = new BufferedReader(new FileReader(log));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					writer.println(line);
				}
			} finally {
				reader.close();
			}
			writer.println("========================================================================");
			writer.flush();
	
			InstallLog.io().log(Level.WARNING, stringWriter.toString());
		} catch (Exception e) {
			// ignore in this case, we have exhausted our options
		}
	}

	// Returns null when no data dir is set. Otherwise it returns <data
	// dir>/logs/server-details-0.log, whether or not the file exists yet.
	private File getServerLog() {
		IDeliveryDataDirContext dataDirContext = 
			getContextProvider().getContext(IDeliveryDataDirContext.class);
		if (dataDirContext.getDataDir() == null) {
			return null;
		}
		
		return new File(dataDirContext.getDataDir(), "logs/server-details-0.log");
	}

	// A single connection attempt bounded by 30 seconds. A thread can only be started once, so
	// each probe needs a new instance.
	protected final class SocketTest extends Thread {
		private String host;
		private int port;
		private boolean waiting = true;
		private java.net.Socket socket;
		private IOException ioe;
	
		public SocketTest() {
			super("socket-test");
		}
		
		public synchronized Socket connect(String host, int port) throws java.io.IOException {
			this.host = host;
			this.port = port;
			
			start();
			
			try {
				// wait() releases the monitor so that run() can notify. Waking early without a
				// socket or an error, including by interrupt, is reported as a timeout.
				wait(30000 /* 30 seconds connection timeout on Java processes should be plenty */);
			} catch (InterruptedException ie) {
				// ignore
			}
			
			// Set under the lock. If run() connects after the timeout, it sees false and closes
			// the late socket instead of leaking it.
			waiting = false;
			if (ioe != null) {
				throw ioe;
			} else if (socket == null) {
				throw new java.io.IOException("Unable to connect to " + host + ":" + port + " in 30 seconds; timing out");
			} else {
				return socket;
			}
		}
		
		/**
		 * {@inheritDoc}
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			try {
				socket = new java.net.Socket(host, port);
			} catch (IOException e) {
				// report the failure right away instead of letting connect() time out
				synchronized(this) {
					// Stored under the lock, so connect() rethrows the real failure as soon as it
					// wakes.
					ioe = e;
					notifyAll();
				}
				return;
			}
			
			synchronized(this) {
				if (waiting) {
					notifyAll();
				} else {
					try {
						socket.close();
					} catch (IOException e) {
						//ignore
					}
				}
			}
		}
	};
}
