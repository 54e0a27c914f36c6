/*
 * Writes the chosen database connection and web root into the server's properties file and points
 * the launcher INI at it. runWithErrorHandling picks the properties file for the database type and
 * rewrites it with the JDBC user, password, URL and web root path. It then deletes the other .conf
 * files beside it and moves it into the configuration folder under the install folder.
 * updateLauncherIniSettings rewrites the INI found by getIniFile so that -vmargs names the moved
 * file and the logs folder. Unless updates are optimized, it also turns artifact and metadata
 * scanning off.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.ExecutableNameService;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;
import com.privavik.pulse2.common.util.SafeFileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextProvider( IWebServerSettingsContext.class )
@ContextConsumer( { IDatabaseConnectionSettingsContext.class,
		IProfileP2Context.class, IConfigurationContext.class,
		IPulseServerSettingsContext.class } )
@ConfigurationConsumer( { LaunchPulseServerKeys.class,
		ConfigureServerConfKeys.class, CommonMainFootPrintPathKeys.class } )
public class ConfigureServerConfProcessor
		extends
			ProcessorWithFatalErrorHandling
{

	// Carries no message of its own; getMessage looks up ConfigureServerConfKeys.ERROR_MESSAGE
	// through the stored provider each time it is called.
	private static class ConfigureServerConfException
			extends
				Exception
	{

		private static final long serialVersionUID = -6073492094959151356L;
		private final IScopedContextProvider provider;

		public ConfigureServerConfException(
				IScopedContextProvider provider )
		{
			this.provider = provider;
		}

		@Override
		public String getMessage()
		{
			return provider.getContext( IConfigurationContext.class )
					.get( ConfigureServerConfKeys.ERROR_MESSAGE );
		}

	}

	@Override
	protected boolean describeError(
			IStatus status,
			IUnexpectedErrorContext errorContext )
	{
		// Any exception that ends the step has its getMessage text used as the description, not
		// only ConfigureServerConfException.
		errorContext.setSimpleErrorDescription( status.getException()
				.getMessage() );
		return true;
	}

	@Override
	protected SequenceResult runWithErrorHandling(
			IProgressMonitor monitor )
			throws Exception
	{
		// Six units: contexts, settings and file choice, load, property changes, store, then the
		// move and INI update.
		SubMonitor progress = SubMonitor.convert( monitor, 6 );
		try
		{
			IPulseServerSettingsContext serverContext = getContextProvider()
					.getContext( IPulseServerSettingsContext.class );
			IDatabaseConnectionSettingsContext connectionContext = getContextProvider()
					.getContext( IDatabaseConnectionSettingsContext.class );
			IProfile profile = getContextProvider()
					.getContext( IProfileP2Context.class ).getProfile();
			progress.worked( 1 );
			String userName = connectionContext.getUserName();
			String password = connectionContext.getPassword();
			String connectionString = connectionContext.getConnectionURL();
			DatabaseType dbType = connectionContext.getDatabaseType();
			boolean optimizeUpdates = serverContext.isOptimizeUpdates();
			// Looks in the install folder first, then in its configuration subfolder.
			File configFile = getServerConfigFile( dbType, profile );
			progress.worked( 1 );
			// Loading first keeps every property already in the file; only the three JDBC entries
			// and the web root path are overwritten or added.
			Properties properties = new Properties();
			FileInputStream inputStream = new FileInputStream( configFile );
			try
			{
				properties.load( inputStream );
			}
			finally
			{
				inputStream.close();
			}
			progress.worked( 1 );
			// Properties.setProperty throws NullPointerException for a null value, so user name,
			// password and connection URL must all be set in the connection context.
			properties.setProperty( "pulse.jdbc.user", userName ); //$NON-NLS-1$
			properties.setProperty( "pulse.jdbc.password", password ); //$NON-NLS-1$
			properties.setProperty(
					"pulse.jdbc.url", connectionString ); //$NON-NLS-1$
			IWebServerSettingsContext context = getContextProvider()
					.getContext( IWebServerSettingsContext.class );
			// The web root property is written only when the context holds a web root; otherwise
			// any value loaded from the file stays as it was.
			if ( context.getWebRoot() != null
					&& ( context.getWebRoot().getAbsolutePath() != null ) )
			{
				properties.setProperty(
						"com.privavik.pulse.webroot.path", //$NON-NLS-1$
						context.getWebRoot().getAbsolutePath() );
			}
			progress.worked( 1 );
			// The file is replaced as a whole; Properties.store writes the comment and a timestamp
			// line, then the entries in no fixed order, so the original layout and comments are
			// lost.
			configFile.delete();
			configFile.createNewFile();
			FileOutputStream outputStream = new FileOutputStream( configFile );
			try
			{
				properties.store(
						outputStream,
						"Configured with OneInstall" ); //$NON-NLS-1$
			}
			finally
			{
				outputStream.close();
			}
			progress.worked( 1 );
			// Every other .conf file in the same folder is deleted, leaving the chosen one as the
			// only .conf file there.
			for ( File file : configFile.getParentFile().listFiles() )
			{
				if ( !file.equals( configFile )
						&& file.getName().endsWith( ".conf" ) ) //$NON-NLS-1$
				{
					file.delete();
				}
			}
			// The file ends up in <install folder>/configuration whichever folder it was read
			// from; when it was read from there, dest is the same path.
			File configfiledir = new File(
					profile.getProperty( IProfile.PROP_INSTALL_FOLDER ),
					"configuration" ); //$NON-NLS-1$
			File dest = new File(
					configfiledir,
					configFile.getName() );
			configFile.renameTo( dest );
			// logs lies in the install folder, also when the file was read from configuration/.
			File logsFolder = new File(
					profile.getProperty( IProfile.PROP_INSTALL_FOLDER ),
					"logs" ); //$NON-NLS-1$
			// The INI gets absolute paths, so the server finds the file and the logs folder
			// whatever its working directory.
			updateLauncherIniSettings(
					profile,
					dest.getAbsolutePath(),
					logsFolder.getAbsolutePath(),
					optimizeUpdates );
			progress.worked( 1 );
		}
		finally
		{
			progress.done();
		}
		return SequenceResult.createNext();
	}

	// Maps the database type to its configured file name. It returns that file in the install
	// folder if it exists there, otherwise the same name in the configuration subfolder, which is
	// not checked. For example, POSTGRESQL with name x.conf gives <install>/x.conf if present,
	// else <install>/configuration/x.conf. Any type other than MYSQL, ORACLE and POSTGRESQL
	// returns null.
	private File getServerConfigFile(
			DatabaseType dbtype,
			IProfile profile )
	{
		IConfigurationContext config = getContextProvider().getContext(
				IConfigurationContext.class );
		// This key string is the value of IProfile.PROP_INSTALL_FOLDER, so it resolves the same
		// install folder as runWithErrorHandling.
		String rootPath = profile.getProperty( "org.eclipse.equinox.p2.installFolder" ); //$NON-NLS-1$
		File rootDirectoryChoice = new File(
				rootPath );
		File configDirectory = new File(
				rootDirectoryChoice,
				"configuration" ); //$NON-NLS-1$
		File result = null;
		switch ( dbtype )
		{
			case MYSQL :
				result = new File(
						rootDirectoryChoice,
						config.get( ConfigureServerConfKeys.DEFAULT_CONFIG_FILE_NAME ) );
				if ( !result.exists() )
				{
					result = new File(
							configDirectory,
							config.get( ConfigureServerConfKeys.DEFAULT_CONFIG_FILE_NAME ) );
				}
				break;
			case ORACLE :
				result = new File(
						rootDirectoryChoice,
						config.get( ConfigureServerConfKeys.ORACLE_CONFIG_FILE_NAME ) );
				if ( !result.exists() )
				{
					result = new File(
							configDirectory,
							config.get( ConfigureServerConfKeys.ORACLE_CONFIG_FILE_NAME ) );
				}
				break;
			case POSTGRESQL :
				result = new File(
						rootDirectoryChoice,
						config.get( ConfigureServerConfKeys.POSTGRES_CONFIG_FILE_NAME ) );
				if ( !result.exists() )
				{
					result = new File(
							configDirectory,
							config.get( ConfigureServerConfKeys.POSTGRES_CONFIG_FILE_NAME ) );
				}
				break;
			default :
				break;
		}
		return result;
	}

	// Builds <install folder>/<main directory name>/<INI name>, where ExecutableNameService
	// derives the INI name from the configured launcher executable file name.
	private File getIniFile(
			IProfile profile )
	{
		String mainFolderName = getContextProvider().getContext(
				IConfigurationContext.class ).get(
				CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME );
		String rootPath = profile.getProperty( "org.eclipse.equinox.p2.installFolder" ); //$NON-NLS-1$
		File rootDirectoryChoice = new File(
				rootPath );
		File mainFolderLocation = new File(
				rootDirectoryChoice,
				mainFolderName );
		String iniFileName = ExecutableNameService.getINIFilename(
				getContextProvider().getContext(
						IConfigurationContext.class ),
				LaunchPulseServerKeys.EXECUTABLE_FILENAME );
		return new File(
				mainFolderLocation,
				iniFileName );
	}

	// Copies the existing INI into "<ini>.new" with lines trimmed and blank lines, encoding
	// markers and earlier pulse properties dropped. The pulse properties go right after -vmargs,
	// or into a new -vmargs section at the end. The .new file then replaces the original.
	private void updateLauncherIniSettings(
			IProfile profile,
			String configFileName,
			String logDir,
			boolean optimizeUpdates )
			throws ConfigureServerConfException
	{

		// read the current settings
		try
		{

			File iniFile = getIniFile( profile );

			// first read in the current settings
			BufferedReader inReader = null;
			if ( iniFile.exists() )
			{

				BufferedInputStream in = new BufferedInputStream(
						new FileInputStream(
								iniFile ) );
				// mark lets the first five bytes be peeked and then reread, so the encoding marker
				// line still reaches the reader and is dropped by the copy loop.
				in.mark( 100 );

				String charset = null;

				// Five bytes is the length of both #ansi and #utf8.
				byte[] buf = new byte[5];
				int n;
				try
				{
					// An empty file reads -1, which counts as no bytes.
					n = Math.max( in.read( buf ), 0 );
					in.reset();
				}
				catch ( IOException e )
				{
					in.close();
					throw e;
				}

				// A file starting "#utf8 (do not remove)" reads "#utf8" and selects UTF-8; a file
				// shorter than five bytes matches neither marker.
				if ( "#ansi".equals( new String(
						buf,
						0,
						n,
						"ISO-8859-1" ) ) )
				{ //$NON-NLS-1$
					charset = "ISO-8859-1";
				}
				else if ( "#utf8".equals( new String(
						buf,
						0,
						n,
						"UTF-8" ) ) )
				{ //$NON-NLS-1$
					charset = "UTF-8"; //$NON-NLS-1$
				}

				// Without a marker, the platform default charset decodes the file.
				if ( charset == null )
				{
					inReader = new BufferedReader(
							new InputStreamReader(
									in ) );
				}
				else
				{
					inReader = new BufferedReader(
							new InputStreamReader(
									in,
									charset ) );
				}

			}
			else
			{
				// An empty reader lets a missing INI run through the same copy loop, so the new
				// file holds only the header lines and a fresh -vmargs section.
				inReader = new BufferedReader(
						new InputStreamReader(
								new ByteArrayInputStream(
										new byte[0] ) ) );
			}

			// we will create a new settings file
			File newIniFile = new File(
					iniFile.getAbsolutePath() + ".new" ); //$NON-NLS-1$

			try
			{

				PrintWriter out = null;
				// On Windows the new file is UTF-8 with a #utf8 marker; elsewhere it is ISO-8859-1
				// with an #ansi marker plus -console and -consolelog. Each marker matches what the
				// reading code checks, so a later run decodes the file the same way.
				if ( "win32" //$NON-NLS-1$
						.equals( Platform.getOS() ) )
				{
					out = new PrintWriter(
							newIniFile,
							"UTF-8" );
					out.println( "#utf8 (do not remove)" );
				}
				else
				{
					out = new PrintWriter(
							newIniFile,
							"ISO-8859-1" );
					out.println( "#ansi (do not remove)" );
					out.println( "-console" );
					out.println( "-consolelog" );
				}

				try
				{

					// now read the existing settings and copy to the new
					// setting file
					boolean skipNext = false;
					boolean argsSectionFound = false;
					String line = null;
					if ( inReader != null )
					{
						while ( ( line = inReader.readLine() ) != null )
						{

							if ( skipNext )
							{
								skipNext = false;
								continue;
							}

							// Lines are written trimmed, so any leading or trailing spaces of kept
							// lines are lost.
							String l = line.trim();
							if ( l.length() == 0 )
								continue;
							// The header written above already holds the new marker, so an old one
							// would otherwise appear twice.
							if ( l.startsWith( "#utf8" ) || l.startsWith( "#ansi" ) ) //$NON-NLS-1$ //$NON-NLS-2$
								continue;
							// Pulse properties of an earlier run are dropped, so the new ones written
							// after -vmargs are not overridden.
							if ( l.matches( "-Dpulse\\.(configfile|logdir|artifact\\.scanning|metadata\\.scanning)=.*" ) ) //$NON-NLS-1$
								continue;

							// The properties are inserted after each line that is exactly -vmargs;
							// a line with other text after -vmargs is copied unchanged.
							if ( l.equals( "-vmargs" ) ) //$NON-NLS-1$
							{

								argsSectionFound = true;

								// ensure the args list contains an entry for the
								// following arguments
								out.println( l );
								out.println( "-Dpulse.configfile=" + configFileName ); //$NON-NLS-1$
								out.println( "-Dpulse.logdir=" + logDir ); //$NON-NLS-1$
								// With optimizeUpdates false, both scanning properties are written
								// as false; with it true they are left out, and any earlier ones
								// were already dropped above.
								if ( !optimizeUpdates )
								{
									out.println( "-Dpulse.artifact.scanning=false" ); //$NON-NLS-1$
									out.println( "-Dpulse.metadata.scanning=false" ); //$NON-NLS-1$
								}
							}
							else
							{
								out.println( l );
							}
						}
					}

					// Launcher INI files pass everything after -vmargs to the VM, so a section
					// appended at the end leaves the other options in place.
					if ( !argsSectionFound )
					{

						// output the new settings section
						out.println( "-vmargs" ); //$NON-NLS-1$
						out.println( "-Dpulse.configfile=" + configFileName ); //$NON-NLS-1$
						out.println( "-Dpulse.logdir=" + logDir ); //$NON-NLS-1$
						if ( !optimizeUpdates )
						{
							out.println( "-Dpulse.artifact.scanning=false" ); //$NON-NLS-1$
							out.println( "-Dpulse.metadata.scanning=false" ); //$NON-NLS-1$
						}
					}

				}
				finally
				{
					out.close(); // finally close out the resource
				}
			}
			finally
			{
				// The reader is closed here, before the rename below, so the INI about to be
				// replaced is no longer held open.
				if ( inReader != null )
				{
					inReader.close();
				}
			}

			// The .new settings file replaces the existing INI file in one move, so
			// the existing INI file is kept when the move fails.
			SafeFileUtil.safeRename(
					newIniFile,
					iniFile );

		}
		catch ( IOException ioe )
		{
			// Any IOException from reading or writing becomes ConfigureServerConfException, so the
			// user sees the configured message rather than the I/O detail.
			throw new ConfigureServerConfException(
					getContextProvider() );
		}

	}

}
