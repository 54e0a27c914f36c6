package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.server.delivery.common.ReplaceFileContents;
import com.privavik.pulse2.common.util.ProcessMonitor;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Helper class dealing with setting up as a Linux service.
 */
public class LinuxService {
	
	private static final String RC6_D = "rc6.d";
	private static final String RC5_D = "rc5.d";
	private static final String RC4_D = "rc4.d";
	private static final String RC3_D = "rc3.d";
	private static final String RC2_D = "rc2.d";
	private static final String RC1_D = "rc1.d";
	private static final String RC0_D = "rc0.d";
	/**
	 * Ordered rc0.d to rc6.d. findRCBaseDirectory needs all seven to exist, and remove scans all
	 * seven.
	 */
	private static final String[] RC_DIR_NAMES = {
		RC0_D,
		RC1_D,
		RC2_D,
		RC3_D,
		RC4_D,
		RC5_D,
		RC6_D
	};
	
	/**
	 * ln and chmod are null when found in neither /bin nor /sbin. The commands are then run by
	 * bare name.
	 */
	private File ln;
	private File chmod;
	private final String serviceId;
	private File serverDir;
	private File executable;
	private String executableFileName;
	private IScopedContextProvider contextProvider;
	private File initDirectory;
	private File rcBaseDirectory;
	
	/**
	 * Return the directory containing the server files
	 * @return the server directory
	 */
	public File getServerDir() {
		return serverDir;
	}
	
	/**
	 * Set the directory containing the server files
	 * @param serverDir the server directory
	 */
	public void setServerDir(File serverDir) {
		this.serverDir = serverDir;
	}
	
	/**
	 * Return the executable used as the service
	 * @return the executable
	 */
	public File getExecutable() {
		return executable;
	}
	
	/**
	 * Specify the executable used as the service
	 * @param executable the executable
	 */
	public void setExecutable(File executable) {
		this.executable = executable;
	}
	
	/**
	 * @return the executableFileName
	 */
	public String getExecutableFileName() {
		return executableFileName;
	}

	/**
	 * Create a linux service object for the server instance
	 * @param serviceId the service id
	 * @throws FileNotFoundException if the base /etc/init.d directory cannot be found
	 */
	public LinuxService(String serviceId) throws FileNotFoundException {
		// Fails only when /etc/init.d is missing. rcBaseDirectory may still be null; create then
		// skips the links, and remove only deletes the control script.
		this.serviceId = serviceId;
		
		//find the ln and chmod commands
		ln = findStandardExecutable("ln");
		chmod = findStandardExecutable("chmod");
		
		//locate key directories
		initDirectory = new File("/etc/init.d");
		if(!initDirectory.exists()) {
			throw new FileNotFoundException("Could not locate the /etc/init.d directory");
		}
		rcBaseDirectory = findRCBaseDirectory();
	}
	
	/**
	 * Retrieve and install the control script.
	 * @param scriptFile the file to copy into
	 * @throws IOException if there is an issue copying the script
	 */
	private void copyControlScript(File scriptFile) throws IOException {
		// setContextProvider must be called before create. create also reads executable,
		// executableFileName and serverDir, so those setters must run first too.
		NamedInputStream source = 
			contextProvider
				.getContext(IConfigurationContext.class)
					.get(DeliveryServerConfigureShortcutsKeys.CONTROL_SCRIPT);
		try {
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(scriptFile));
			try {
				StreamServices.copy(source, os);
			}finally{
				os.close();
			}
		}finally{
			source.close();
		}
	}
	
	/**
	 * Create a symbolic link.
	 * @param target the link target
	 * @param linkFile the link insertion point
	 * @throws IOException if there is an error running the link command
	 */
	private void link(File target, File linkFile) throws IOException {
		// Waits up to 5 seconds for ln. Only a failure to start the command surfaces as an
		// IOException.
		ProcessMonitor.exec(linkFile.getParentFile(), new String[] {
			ln == null ? "ln" : ln.getAbsolutePath(), "-s",
			target.getAbsolutePath(), linkFile.getAbsolutePath()
		}).waitForTermination(5000L);
	}
	
	/**
	 * Make the file executable
	 * @param file the file to make executable
	 * @return true if the executable bit was set
	 */
	private boolean makeExecutable(File file) throws IOException {
		// Always returns true, whatever chmod does.
		ProcessMonitor.exec(file.getParentFile(), new String[] {
			chmod == null ? "chmod" : chmod.getAbsolutePath(), "u+x", file.getAbsolutePath()
		}).waitForTermination(5000L);
		return true;
	}
	
	/**
	 * Finds the Linux RC base directory by checking specific possible locations for
	 * all of the rcN.d directories.
	 * @return the location of the rc base directory, or null, if it cannot be determined
	 */
	private File findRCBaseDirectory() {
		// The first candidate that contains all seven rcN.d directories wins, so the order of this
		// list matters.
		for(String location : new String[] { "/etc/init.d", "/sbin/init.d", "/etc", "/etc/rc.d" }) {
			File locationFile = new File(location);
			if(locationFile.exists()) {
				boolean directoryFound = true;
				for(String subLocation : RC_DIR_NAMES) {
					if(!new File(locationFile, subLocation).exists()) {
						directoryFound = false;
						break;
					}
				}
				if(directoryFound)
					return locationFile;
			}
		}
		return null;
	}
	
	private File findStandardExecutable(String name) {
		File file = new File("/bin/" + name);
		if(file.exists())
			return file;
		file = new File("/sbin/" + name);
		if(file.exists())
			return file;
		InstallLog.install().info("Could not find a qualified path for " + name + ", attempting to run with just '" + name + "'.");
		return null;
	}
	
	public enum InitScriptMode {
		START("S"),
		/**
		 * Matches the System V link prefixes: S for start links and K for stop links.
		 */
		STOP("K");
		
		private final String prefix;
		
		private InitScriptMode(String systemVPrefix) {
			prefix = systemVPrefix;
		}
		
		public String getSystemVPrefix() {
			return prefix;
		}
	}
	
	private void linkSystemVScripts(final File script, File rcBase, InitScriptMode mode, String... rcNames) throws IOException {
		if(rcNames == null)
			return;
		
		//determine sequence number for the script, clamped to 1..99
		Integer sequenceNumber = 
			this.contextProvider
				.getContext(IConfigurationContext.class)
					.get(DeliveryServerConfigureShortcutsKeys.SYSTEM_V_SEQUENCE_NUMBER);
		// A null sequence number fails on unboxing. Values are clamped, so 0 becomes 1 and 150
		// becomes 99.
		if(sequenceNumber < 1)
			sequenceNumber = 1;
		if(sequenceNumber > 99)
			sequenceNumber = 99;
		
		//build links
		for(String rcName : rcNames) {
			//note: we tag the start script with the sequence number so that we gain
			//more control over when it will start relative to other init.d scripts
			//it is also important to note that the link to the init.d script gets the S01<name>
			//format, but the actual start or stop script RETAINS its original name.
			File rcSubBase = new File(rcBase, rcName);
			// The number is padded to two digits. For example START, sequence 7 and script "sdc"
			// give "S07sdc" in each rc directory.
			File receptacleFile = new File(rcSubBase, mode.getSystemVPrefix() + String.format("%02d", sequenceNumber) + script.getName());
			link(script, receptacleFile);
			makeExecutable(receptacleFile);
			InstallLog.install().info("Created [" + receptacleFile + "] for Linux service support");
		}/* end for(String rcName : rcNames) */
	}
	
	/**
	 * Create the Linux service. This is achieved by setting up standard Linux link points for System V style
	 * services.
	 * @throws IOException if there is an error configuring the service
	 */
	public void create(IProgressMonitor initialMonitor) throws IOException {
		SubMonitor monitor = SubMonitor.convert(initialMonitor);
		try {
			
			//first make the main server executable executable
			makeExecutable(executable);
			
			//retrieve the control script (now becomes the service)
			File serviceControlScript = getServiceControlScript();
			copyControlScript(serviceControlScript);
			//make the control script executable
			makeExecutable(serviceControlScript);
			
			//configure script
			Map<String, String> replMap = new HashMap<String, String>();
			// #SDC_EXE# and #SDC_PATH# are the placeholders replaced in the copied control script.
			replMap.put("#SDC_EXE#", executableFileName);
			replMap.put("#SDC_PATH#", serverDir.getAbsolutePath());
			ReplaceFileContents.queryReplace(serviceControlScript, replMap);
			InstallLog.install().info("Created [" + serviceControlScript + "] for Linux service support");
			monitor.worked(1);
			
			//make start links
			if(rcBaseDirectory != null) {
				try {
					linkSystemVScripts(serviceControlScript, rcBaseDirectory, InitScriptMode.START, 
							RC2_D, 
							RC3_D,
							RC4_D,
							RC5_D
					);
				} catch(IOException ioe) {
					// Link failures are logged at INFO and do not abort, so the stop links are
					// still attempted.
					InstallLog.install().log(Level.INFO, "Could not create start script links", ioe);
				}
				monitor.worked(1);
				
				//make stop links
				try {
					linkSystemVScripts(serviceControlScript, rcBaseDirectory, InitScriptMode.STOP, 
							RC0_D,
							RC1_D,
							RC6_D
					);
				} catch(IOException ioe) {
					InstallLog.install().log(Level.INFO, "Could not create stop script links", ioe);
				}
				monitor.worked(1);
			} else {
				InstallLog.install().info("Could not find a directory which contains the rcN.d directories, skipping creation of System V boot scripts");
			}
		}finally{
			monitor.done();
		}
	}
	
	/**
	 * Set the context provider to use when configuring the service 
	 * @param scopedContextProvider the scoped context provider
	 */
	public void setContextProvider(IScopedContextProvider scopedContextProvider) {
		this.contextProvider = scopedContextProvider;
	}

	/**
	 * @param executableFileName the executableFileName to set
	 */
	public void setExecutableFileName(String executableFileName) {
		this.executableFileName = executableFileName;
	}
	
	/**
	 * Return true if the service file already exists
	 * @return exists returns true if the service already exists
	 */
	public boolean exists() {
		return getServiceControlScript().exists();
	}
	
	/**
	 * Return the location of the service control script in the init directory
	 * @return the control script file
	 */
	private File getServiceControlScript() {
		return new File(initDirectory, serviceId);
	}
	
	/**
	 * Remove the Linux service. This is achieved by removing all the System V style links.
	 * @throws IOException if there is an error removing the service
	 */
	public void remove() throws IOException {
		//remove symbolic links
		if(rcBaseDirectory != null) {
			for(String rcDir : RC_DIR_NAMES) {
				File dirFile = new File(rcBaseDirectory, rcDir);
				File[] files = dirFile.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Matches any name whose text after the first three characters equals
						// serviceId, such as "S07" or "K20" followed by the id. A name shorter
						// than three characters throws StringIndexOutOfBoundsException.
						return name.substring(3).equals(serviceId);
					}
				});
				if(files != null) {
					for(File file : files) {
						// The first link that cannot be deleted throws, leaving the remaining
						// links and the control script in place.
						file.delete();
						if(file.exists()) {
							throw new IOException("Could not delete " + file.getAbsolutePath());
						}
					}
				}
			}/* end for(String rcDir : RC_DIR_NAMES) */
		}/* end if */
		
		//remove control script
		File serviceControlScript = getServiceControlScript();
		// A script that is already absent passes, since only a file that still exists after the
		// delete raises an error.
		serviceControlScript.delete();
		if(serviceControlScript.exists()) {
			throw new IOException("Could not delete " + serviceControlScript.getAbsolutePath());
		}
	}
}
