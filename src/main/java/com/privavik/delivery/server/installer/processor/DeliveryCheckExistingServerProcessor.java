/*
 * Detects whether a server is already installed and sends the install sequence down the
 * "not-installed", "upgradeable" or "up-to-date" branch. The install path comes from the
 * DeliveryCenterRegistry. When that path exists, it becomes the shared base directory for later
 * processors. On Linux, an as-service install is then probed for write access. Last, the version
 * in the .control file is compared with the installer's internal version. Failures are thrown as
 * exceptions, and describeError turns them into user-facing messages; the control-file message
 * comes from the configured key.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IRequiredDiskspaceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

@ContextConsumer({ IInstallerInstanceContext.class, IConfigurationContext.class })
@ContextProvider({ IBaseDirectoryContext.class, IRequiredDiskspaceContext.class })
@ProcessorOn(required = { "not-installed", "up-to-date",
		"upgradeable" })
@ConfigurationConsumer(DeliveryCheckExistingServerKeys.class)
public class DeliveryCheckExistingServerProcessor extends ProcessorWithFatalErrorHandling {

	// Thrown for a missing, unreadable or version-less .control file; describeError matches on
	// this type to show the configured message instead of the exception text.
	public class InvalidControlFileException extends Exception {

		private static final long serialVersionUID = -8076068298423227149L;

		public InvalidControlFileException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		Throwable exception = status.getException();
		// The control-file message is looked up in configuration, so the detailed English text
		// passed to the constructor is not what the user sees.
		if (exception instanceof InvalidControlFileException) {
			context.setSimpleErrorDescription(
					getContextProvider().getContext(IConfigurationContext.class).get(DeliveryCheckExistingServerKeys.ERROR_INVALID_CONTROL_FILE));
		}
		
		if (exception instanceof InvalidPermissionsException) {
			// For the permissions case, the exception's own message is shown, which includes the
			// current user name.
			context.setSimpleErrorDescription(exception.getMessage());
		}

		// False is returned even after a description has been set.
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		File existingServerDirectory = DeliveryCenterRegistry.getInstance().getServerInstallationPath();
		// A null or non-directory path means there is nothing to upgrade, so the remaining checks
		// are skipped.
		if (existingServerDirectory == null || !existingServerDirectory.isDirectory())
			return createJumpResult("not-installed");

		IBaseDirectoryContext baseDirContext = getContextProvider().getContext(IBaseDirectoryContext.class);
		// The base directory is set before any check below can throw, so later processors, such as
		// the disk space check, target the existing installation.
		baseDirContext.setBaseDirectory(existingServerDirectory);

		// The write-permission probe only runs on Linux, and only when config.ini records an
		// as-service installation.
		if ("linux".equals(Platform.getOS())) {
			File configFile = new File(existingServerDirectory, "server/configuration/config.ini");
			if (configFile.exists()) {
				boolean installAsService = false;
				try {
					SortedProperties p = new SortedProperties();
					p.load(configFile);
					// Only the exact string "true" enables the probe. A missing key, any other
					// value or a read failure leaves installAsService false.
					installAsService = "true".equals(p.getProperty("server.installation.asService"));
				} catch (Exception e) {
					InstallLog.install().log(Level.WARNING, "An unexpected error occurred while reading server's config.ini to determine installation as service mode", e);
				}
				if (installAsService) {
					//try creating a file
					File testFile = new File(existingServerDirectory, "server/configuration/check"+System.currentTimeMillis());
					boolean createOK = false;
					try {
						// Write access is judged by creating and deleting a real file. Any
						// exception leaves createOK false and leads to the permissions error.
						if (testFile.createNewFile()) {
							createOK = true;
							testFile.delete();
						}
					} catch (Exception e) {
					}
					
					if (!createOK) {
						throw new InvalidPermissionsException("Installation was performed as-service however the current user account does not have permissions to update the installation. Did you mean to install / upgrade server using 'sudo' or by first switching to the root user account? You are currently logged in as '"+System.getProperty("user.name")+"'.");
					}
				}
			}
		}

		Properties controlProperties = getControlProperties(existingServerDirectory);
		String versionProperty = controlProperties.getProperty("server.version");
		// A readable control file without server.version is treated the same as an invalid one.
		if (versionProperty == null) {
			throw new InvalidControlFileException(
					"Unable to determine the existing server's version, please restart the server and try again.",
					null);
		}

		// Version.parseVersion follows the OSGi major.minor.micro.qualifier form and throws
		// IllegalArgumentException on text that does not fit it.
		Version version = Version.parseVersion(versionProperty);
		Version installerVersion = Version.parseVersion(
				getContextProvider().getContext(IInstallerInstanceContext.class).getInstallerInstance()
						.getInternalVersion());

		// For example, installer 2.1.0 against an existing 2.0.5 gives a positive result and
		// "upgradeable". An equal or newer existing version falls through to "up-to-date".
		int compare = installerVersion.compareTo(version);
		if (compare > 0)
			return createJumpResult("upgradeable");

		// same or older
		return createJumpResult("up-to-date");
	}

	private Properties getControlProperties(File installDir) throws InvalidControlFileException {
		File controlFile = new File(installDir, ".control");
		// The control file must be a regular file named .control directly in the install
		// directory; anything else fails before reading.
		if (!controlFile.isFile()) {
			throw new InvalidControlFileException(
					"Unable to locate the control file of the existing server.  Please restart the server and try again.",
					null);
		}

		Properties props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(controlFile));
			try {
				props.load(in);
			} finally {
				// Closing in finally releases the file handle even when load throws. An
				// IOException from either call is wrapped with its cause.
				in.close();
			}
		} catch (IOException e) {
			throw new InvalidControlFileException(
					"Unable to parse the control file of the existing server.  Please restart the server and try again.",
					e);
		}

		return props;
	}

}
