/*
 * Turns the unpacked PostgreSQL tree under the base directory's "database" folder into a running
 * server during install. runWithErrorHandling writes the password into the environment script and
 * marks scripts and binaries executable on Linux and macOS. It then runs initdb with a temporary
 * password file, edits the generated configuration files, starts the server with pg_ctl, and
 * strips the password back out of the script. Each external PostgreSQL command goes through
 * runScript, which overlays extra variables on the inherited environment and turns a failed
 * process into an ExecutionException carrying configured error text. After the server starts, a
 * StopDatabaseEngine is registered with the undo context so an undo can stop it.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.ReplaceFileContents;
import com.privavik.pulse.installer.server.delivery.common.ZipEntryService;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;
import com.privavik.pulse2.common.util.ProcessMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

@ContextProvider ({
	ISchemaExistanceContext.class,
	IConfigurationContext.class,
	IDatabaseConnectionSettingsContext.class,
	IBaseDirectoryContext.class
})
@ContextConsumer (
	IUndoInstallContext.class
)
@ConfigurationConsumer ({
	// The configuration keys read below are the install error message, the stop error message used
	// by the undo step, and the database user name written into pg_hba.conf.
	InstallBundledDatabaseKeys.class,
	StopBundledDatabaseKeys.class,
	CreateDatabaseUserKeys.class
})
public class InstallBundledDatabaseProcessor extends
		ProcessorWithFatalErrorHandling {
	
	// Keeps its own message field and overrides getMessage, so callers see exactly the configured
	// error text passed in; no cause is attached.
	private static class ExecutionException extends Exception {
		
		private static final long serialVersionUID = 2154602633833350495L;

		private final String message;
		
		public ExecutionException (String message)
		{
			this.message = message;
		}
		
		public String getMessage ()
		{
			return message;
		}
	}
	
	// Placeholder lines expected in the environment script; setupPassword replaces the whole line,
	// so it must match the script text exactly.
	private static final String SETUP_PASSWORD_WIN = "set PGPASSWORD=password";
	private static final String SETUP_PASSWORD_NIX = "export PGPASSWORD=password";
	
	// MessageFormat patterns that produce the real line, e.g. password "abc" on Linux gives
	// "export PGPASSWORD=abc"; removePassword rebuilds the same text to find and blank it.
	private static final String SETUP_PASSWORD_WIN_MSG = "set PGPASSWORD={0}";
	private static final String SETUP_PASSWORD_NIX_MSG = "export PGPASSWORD={0}";
	
	private static final String POSTGRES_DIR_NAME = "postgresql-9.0.4";
	
	// Helper scripts inside the PostgreSQL directory that processExecutableFiles marks executable
	// on Linux and macOS.
	private static final String INIT_POSTGRES_NIX = "init-postgres.sh";
	private static final String START_POSTGRES_NIX = "start-postgres.sh";
	private static final String STOP_POSTGRES_NIX = "stop-postgres.sh";
	
	
	private static final String PG_CTL_FILE_NAME_NIX = "pg_ctl";
	private static final String PG_CTL_FILE_NAME_WIN = "pg_ctl.exe";
	
	private static final String PG_INITDB_NIX = "initdb";
	private static final String PG_INITDB_WIN = "initdb.exe";
	
	// Undo step that stops the server only if pg_ctl reports it running, so undoing a failed or
	// already stopped install does not try to stop it.
	private class StopDatabaseEngine implements IUndoRunnable {
		
		private final File ctlFile;
		private final String errorMessage;
		private File dataFile;
		
		public StopDatabaseEngine (File ctlFile, String errorMessage)
		{
			this.ctlFile = ctlFile;
			this.errorMessage = errorMessage;
			// The data directory is derived from the pg_ctl location: bin/pg_ctl goes up two
			// levels to the PostgreSQL root, then "data", matching the directory initdb populated.
			this.dataFile = new File(ctlFile.getParentFile().getParentFile(), "data"); 
		}
	
		/**
		 * Runs the status command with a null environment, so the child inherits this process's
		 * environment, and answers true when the combined output contains "server is running" in
		 * any case. A process error throws even when that text was seen, so the caller's catch
		 * turns it into an error status.
		 */
		protected boolean isRunningServer (List<String> command, File workingDir, long timeout, IProgressMonitor monitor) throws IOException, ExecutionException
		{
			boolean value = false;
			Process proc = Runtime.getRuntime().exec(command.toArray(new String[command.size()]),
					null,
					workingDir);
			
			SubMonitor subMonitor = monitor instanceof SubMonitor ? (SubMonitor)monitor : SubMonitor.convert(monitor);
			
			// The background job is cancelled in finally so it stops even when the wait or the
			// error check throws.
			UnknownProcessMonitorUpdateJob job = new UnknownProcessMonitorUpdateJob(subMonitor, 5, 2, 3L);
			job.schedule();
			try {
				ProcessMonitor monitorEngine = new ProcessMonitor(proc);
				monitorEngine.waitForTermination(timeout);
				InstallLog.install().log(monitorEngine.hasError() ? Level.SEVERE : Level.WARNING, "PostgreSQL status combined output:\n" + monitorEngine.getCombinedOutput());
				if(monitorEngine.getCombinedOutput().toLowerCase().contains("server is running"))
				{
					value = true;
				}
				if(monitorEngine.hasError())
				{
					InstallLog.install().log(Level.SEVERE, monitorEngine.getErrorMessage());
					throw new ExecutionException (errorMessage);
				}
			} finally {
				job.cancel ();
			}
			return value;
		}
	
		/**
		 * Reports four units of work when the server is running but only two when it is not,
		 * because the stop branch carries the last two worked calls.
		 */
		@Override
		public IStatus run (IProgressMonitor monitor) {
			try {
				List<String> isRunningCommand = new ArrayList<String>();
				isRunningCommand.add(ctlFile.getAbsolutePath());
				isRunningCommand.add("status");
				isRunningCommand.add("-D");
				isRunningCommand.add(dataFile.getAbsolutePath());
				
				monitor.worked(1);
				
				boolean isRunningServer = isRunningServer(isRunningCommand, ctlFile.getParentFile(), 5000, monitor) ;
				
				monitor.worked(1);
				
				if(isRunningServer)
				{
					File libdirFile = new File(ctlFile.getParentFile().getParentFile(), "lib");
					List<String> command = new ArrayList<String>();
					command.add(ctlFile.getAbsolutePath());
					command.add("stop");
					command.add("-w");
					command.add("-m");
					command.add("fast");

					
					// The stop command gets its data directory through PGDATA instead of -D; "-m
					// fast" asks pg_ctl for fast shutdown and "-w" waits for it to finish.
					Map<String, String> environment = new HashMap<String, String>();
					environment.put("PGDATA", dataFile.getAbsolutePath());
					environment.put("LD_LIBRARY_PATH", libdirFile.getAbsolutePath());
					
					monitor.worked(1);
					
					runScript(command, ctlFile.getParentFile(), 5000, environment, monitor);

					monitor.worked(1);

				}
			} catch (Exception e) {
				// Any failure, including the status check throwing, becomes an ERROR status with
				// the configured stop message; the exception itself is not attached.
				return new Status(IStatus.ERROR, "com.privavik.pulse.installer.server.delivery", errorMessage);
			}
			return Status.OK_STATUS;
		}

		@Override
		public void cleanup (IProgressMonitor monitor)
		{
		}

		@Override
		public int getWorkEstimate ()
		{
			return 4;
		}
	}

	// Uses the message of the status's exception as the user-facing description and returns true
	// to report that a description was set.
	@Override
	protected boolean describeError (IStatus status, IUnexpectedErrorContext context)
	{
		context.setSimpleErrorDescription ( status.getException().getMessage() );
		return true;
	}

	@Override
	protected SequenceResult runWithErrorHandling (IProgressMonitor monitor) throws Exception
	{
		try
		{
			IDatabaseConnectionSettingsContext databaseSettingsContext = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
			IBaseDirectoryContext baseDirContext = getContextProvider().getContext(IBaseDirectoryContext.class);

			monitor.worked(1);
			
			// Every path below hangs off this folder: the env and control scripts, the PostgreSQL
			// directory with bin and data, and lib.
			File databaseTargetDir = new File (baseDirContext.getBaseDirectory(), "database");
		
			File envFile = new File(databaseTargetDir, getEnvFileName());		
			File ctlServerScript = new File (databaseTargetDir, getControlServerScriptFileName());
			
			// The password goes into the env script before setAsExecutable and before any command
			// runs, and is removed only once the server has started.
			setupPassword(envFile, databaseSettingsContext.getPassword());
					
			setAsExecutable(envFile);
			setAsExecutable(ctlServerScript);		
			
			processExecutableFiles(databaseTargetDir, monitor);

			monitor.worked(1);
			
			File pgDir = new File(databaseTargetDir, POSTGRES_DIR_NAME);
			File binDir = new File(pgDir, "bin");
			File ctlCommand = new File (binDir, getCtlFile());
			File dataDir = new File (pgDir, "data");
			File libdirFile = new File(databaseTargetDir, "lib");
			
			// Holds the superuser password for initdb's --pwfile; deleteOnExit covers the case
			// where an exception skips the explicit delete further down.
			File pgpassfile = File.createTempFile("pulse", ".pgpass");
			pgpassfile.deleteOnExit();
			
			// These values overlay the inherited environment in runScript, so a PGPORT already set
			// in the installer's environment is replaced by 5432.
			Map<String, String> environment = new HashMap<String, String>();
			environment.put("PGDATA", dataDir.getAbsolutePath());
			environment.put("LD_LIBRARY_PATH", libdirFile.getAbsolutePath());
			environment.put("DYLD_LIBRARY_PATH", libdirFile.getAbsolutePath());
			environment.put("PGPORT", "5432");
			environment.put("PGDATABASE", "postgres");
			environment.put("PGUSER", "postgres");
			environment.put("PGHOST", "localhost");
			environment.put("PGPASSWORD", databaseSettingsContext.getPassword());
			
			processPGPassFile(pgpassfile, databaseSettingsContext.getPassword());

			File initDBCommand = new File(binDir, getInitDBFile());
			// initdb creates the cluster with superuser "postgres", UTF-8 encoding and md5
			// password authentication, taking the password from the temporary file.
			List<String> command = new ArrayList<String>();
			command.add(initDBCommand.getAbsolutePath());
			command.add("-U");
			command.add("postgres");
			command.add("-E");
			command.add("utf8");
			command.add("-A");
			command.add("md5");
			command.add("--pwfile=" + pgpassfile.getAbsolutePath());
			
			runScript(command, initDBCommand.getParentFile(), 20000, environment, monitor);
			
			monitor.worked(7);
			
			// The configuration edits must run after initdb creates the files and before start, so
			// the server reads them on its first start.
			setupPostgres(dataDir, getContextProvider().getContext(IConfigurationContext.class).get(CreateDatabaseUserKeys.USER_NAME));
			
			List<String> command2 = new ArrayList<String>();
			command2.add(ctlCommand.getAbsolutePath());
			command2.add("start");
			command2.add("-w");
			
			runScript(command2, ctlCommand.getParentFile(), 20000, environment, monitor);
			
			monitor.worked(7);
			
			removePassword(envFile, databaseSettingsContext.getPassword());
			pgpassfile.delete();
			
			// Re-applied after removePassword rewrites the script, so the script is executable
			// whatever permissions the rewrite leaves.
			setAsExecutable(envFile);
			
			monitor.worked(1);
			
			// The undo step is registered only after the server has started; if any earlier step
			// throws, none is added.
			StopDatabaseEngine undoRunnable = new StopDatabaseEngine(ctlCommand, getContextProvider().getContext(IConfigurationContext.class).get(StopBundledDatabaseKeys.ERROR_MESSAGE));
			IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
			undoContext.addUndoRunnable(undoRunnable);
			
		} finally
		{
			monitor.done ();
		}
		
		return SequenceResult.createNext ();
	}

	private void setupPostgres (File dataDir, String userName) throws IOException
	{
		File authFile = new File(dataDir, "pg_hba.conf");
		File configFile = new File(dataDir, "postgresql.conf");
		
		Map<String, String> queries = new HashMap<String, String>();
		queries.put("#listen_addresses = 'localhost'", "listen_addresses = '*'");
		queries.put("shared_buffers = 2400kB", "shared_buffers = 1MB");
		queries.put("max_connections = 20", "max_connections = 75");
		
		ReplaceFileContents.queryReplace(configFile, queries);
		
		FileWriter wr = new FileWriter(authFile, true);
		wr.write("host    all             " + userName + "             0.0.0.0      0.0.0.0        md5");
		wr.close();		
	}

	// Linux and macOS use the bare binary name; every other OS gets the ".exe" name.
	private String getCtlFile()
	{
		if("linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS()))
		{
			return PG_CTL_FILE_NAME_NIX;
		}
		
		return PG_CTL_FILE_NAME_WIN;
	}
	
	private String getInitDBFile()
	{
		if("linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS()))
		{
			return PG_INITDB_NIX;
		}
		
		return PG_INITDB_WIN;
	}
	
	// Copies the inherited environment, overlays the extra variables, and passes the result as
	// sorted "KEY=VALUE" strings, e.g. PGUSER=postgres. A process error is logged, then thrown as
	// ExecutionException with the text configured under the install error key.
	private void runScript (List<String> command, File workingDir, long timeout, Map<String, String> additionalEnvironment, IProgressMonitor monitor) throws IOException, ExecutionException
	{
		Map<String, String> environment = new HashMap<String, String>(System.getenv());
		environment.putAll(additionalEnvironment);
		Set<String> environmentStrings = new TreeSet<String>();
		Iterator<Entry<String, String>> envIt = environment.entrySet().iterator();
		while(envIt.hasNext())
		{
			Entry<String, String> next = envIt.next();
			environmentStrings.add(next.getKey() + "=" + next.getValue());
		}
		
		Process proc = Runtime.getRuntime().exec(command.toArray(new String[command.size()]),
				environmentStrings.toArray(new String[environmentStrings.size()]),	
				workingDir);
		SubMonitor subMonitor = monitor instanceof SubMonitor ? (SubMonitor)monitor : SubMonitor.convert(monitor);
		UnknownProcessMonitorUpdateJob job = new UnknownProcessMonitorUpdateJob(subMonitor, 5, 2, 3L);
		job.schedule();
		try {
			ProcessMonitor monitorEngine = new ProcessMonitor(proc);
			monitorEngine.waitForTermination(timeout);
			InstallLog.install().log(monitorEngine.hasError() ? Level.SEVERE : Level.WARNING, "PostgreSQL combined output:\n" + monitorEngine.getCombinedOutput());
			if(monitorEngine.hasError())
			{
				InstallLog.install().log(Level.SEVERE, monitorEngine.getErrorMessage());
				throw new ExecutionException (getContextProvider().getContext(IConfigurationContext.class).get ( getErrorMessage () ));
			}
		} finally {
			job.cancel ();
		}
	}

	// On Linux or macOS the "export" line is rewritten, on win32 the "set" line; on any other OS
	// the map stays empty.
	private void setupPassword (File file, String password) throws IOException
	{
		Map<String, String> queries = new HashMap<String, String>();
		if("linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS()))
		{
			queries.put(SETUP_PASSWORD_NIX, MessageFormat.format(SETUP_PASSWORD_NIX_MSG, password));
		} else if("win32".equals(Platform.getOS())) {
			queries.put(SETUP_PASSWORD_WIN, MessageFormat.format(SETUP_PASSWORD_WIN_MSG, password));
		}
		ReplaceFileContents.queryReplace(file, queries);
	}

	// Blanks the line holding the real password instead of restoring the placeholder, so it must
	// be called with the same password setupPassword received.
	private void removePassword (File file, String password) throws IOException
	{
		Map<String, String> queries = new HashMap<String, String>();
		if("linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS()))
		{
			queries.put(MessageFormat.format(SETUP_PASSWORD_NIX_MSG, password), "");
		} else if("win32".equals(Platform.getOS())){
			queries.put(MessageFormat.format(SETUP_PASSWORD_WIN_MSG, password), "");
		}
		ReplaceFileContents.queryReplace(file, queries);
	}

	// Runs chmod 755 and waits for it; the exit code is not checked, and only a failure to start
	// or wait raises the configured error. On other OSes it does nothing.
	private void setAsExecutable (final File file) throws ExecutionException
	{
		if ("linux".equals (Platform.getOS ()) || "macosx".equals(Platform.getOS()))
		{
			try
			{
				ProcessBuilder pb = new ProcessBuilder()
					.command( "/bin/chmod", "755",  file.getAbsolutePath() );
				Process p = pb.start();
				p.waitFor ();
			} catch (Exception e)
			{
				throw new ExecutionException (getContextProvider().getContext(IConfigurationContext.class).get ( getErrorMessage () ));
			}
		}
	}
	
	// Overwrites the file with just the password, no newline, then on Linux and macOS restricts it
	// to owner read and write with chmod 600.
	private void processPGPassFile (final File file, String password) throws IOException, ExecutionException
	{
		if(!file.exists())
		{
			file.createNewFile();
		}
		FileWriter wr = new FileWriter(file);
		try {
			wr.write(password);
		} finally {
			wr.close();
		}
		
		if ("linux".equals (Platform.getOS ()) || "macosx".equals(Platform.getOS()))
		{
			try
			{
				ProcessBuilder pb = new ProcessBuilder()
					.command( "/bin/chmod", "600",  file.getAbsolutePath() );
				Process p = pb.start();
				p.waitFor ();
			} catch (Exception e)
			{
				throw new ExecutionException (getContextProvider().getContext(IConfigurationContext.class).get ( getErrorMessage () ));
			}
		}
	}

	// Opens the archive once as a ZipFile only to count entries, then streams it, giving one unit
	// of work per entry, e.g. 120 entries means 120 units. Files are copied with the stream
	// positioned at their data, and directory entries are created.
	protected void processFile (File sourceFile, File targetDir, IProgressMonitor monitor) throws Exception
	{
		SubMonitor subMonitor = SubMonitor.convert (monitor, 9);
		ZipFile zipFile = new ZipFile (sourceFile);
		try {
			subMonitor.setWorkRemaining (zipFile.size ());
		} finally {
			zipFile.close ();
		}
		try {
			ZipInputStream is = new ZipInputStream (new BufferedInputStream (new FileInputStream (sourceFile)));
			try {
				ZipEntry entry;
				while ((entry = is.getNextEntry ()) != null)
				{
					subMonitor.worked (1);
					if (!entry.isDirectory ())
					{
						ZipEntryService.copyFileEntry (entry.getName (), entry.getTime (), targetDir, is);
					} else
					{
						ZipEntryService.copyDirectoryEntry (entry.getName (), entry
								.getTime (), targetDir);
					}
				}
			} finally {
				is.close ();
			}
		} finally {
			subMonitor.done ();
		}
	}


	// Linux and macOS get the shell script, win32 the batch file; other OS names leave the result
	// null.
	private String getEnvFileName ()
	{
		String fileName = null;
		if ("linux".equals (Platform.getOS ()) || "macosx".equals(Platform.getOS()))
		{
			fileName = "setENV.sh";
		}
		
		if (fileName == null && "win32".equals (Platform.getOS ()))
		{
			fileName = "setENV.bat";
		}

		return fileName;
	}
	
	private String getControlServerScriptFileName ()
	{
		String fileName = null;
		if ("linux".equals (Platform.getOS ()) || "macosx".equals(Platform.getOS()))
		{
			fileName = "ctl-servers.sh";
		}
		
		if (fileName == null && "win32".equals (Platform.getOS ()))
		{
			fileName = "ctl-servers.bat";
		}

		return fileName;
	}

	// On Linux and macOS marks every entry of the PostgreSQL bin directory plus the three helper
	// scripts as executable; listFiles returns null if bin does not exist.
	private void processExecutableFiles (File databaseTargetDir, IProgressMonitor monitor) throws IOException, ExecutionException
	{
		if ("linux".equals (Platform.getOS ()) || "macosx".equals(Platform.getOS()))
		{		
			File directory = new File(databaseTargetDir, POSTGRES_DIR_NAME);
			File initDb = null;
			File startPostgres = null;
			File stopPostgres = null;
			initDb = new File(directory, INIT_POSTGRES_NIX);
			startPostgres = new File(directory, START_POSTGRES_NIX);
			stopPostgres = new File(directory, STOP_POSTGRES_NIX);
			
			for(File next: new File(directory, "bin").listFiles())
			{
				setAsExecutable(next);
			}
					
			setAsExecutable(initDb);
			setAsExecutable(startPostgres);
			setAsExecutable(stopPostgres);
		}
	}

	// Returns the key, not the text; callers look it up in the configuration context to get the
	// message shown to the user.
	private TextKey getErrorMessage ()
	{
		return InstallBundledDatabaseKeys.ERROR_MESSAGE;
	}

	// Fixed total the framework uses to size this processor's share of the overall progress.
	@Override
	public int getTotalWork ()
	{
		return 85;
	}
}
