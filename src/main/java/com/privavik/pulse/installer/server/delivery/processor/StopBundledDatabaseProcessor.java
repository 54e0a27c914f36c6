/*
 * Stops the bundled PostgreSQL server under the install base directory, if one is running, by
 * calling its pg_ctl tool twice: first a status query, then a fast stop only when the status
 * output reports a running server. run builds both command lines and passes them to
 * isRunningServer and stopServer. Both helpers share run's five-tick SubMonitor and pair the child
 * process with an UnknownProcessMonitorUpdateJob so progress moves while waiting. Any failure is
 * logged as a warning and the sequence still continues, so a failed stop never blocks the
 * installer.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.util.ProcessMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Stops Pulse Server bundled PostgreSQL database
 */
@ContextProvider(IConfigurationContext.class)
@ContextConsumer({ IBaseDirectoryContext.class, IConfigurationContext.class })
@ConfigurationConsumer({ LaunchPulseServerKeys.class, StopBundledDatabaseKeys.class, CommonMainFootPrintPathKeys.class })
public class StopBundledDatabaseProcessor extends Processor {

    // These names give the bundled layout base/database/POSTGRES_DIR_NAME, holding bin (pg_ctl,
    // also used as the working directory), lib (shared libraries) and data (the cluster
    // directory).
    private static final String DATABASE_DIR_NAME = "database"; //$NON-NLS-1$
    private static final String PG_CTL_FILE_NAME_NIX = "pg_ctl"; //$NON-NLS-1$
    private static final String PG_CTL_FILE_NAME_WIN = "pg_ctl.exe"; //$NON-NLS-1$
    private static final String LIB = "lib"; //$NON-NLS-1$
    private static final String BIN = "bin"; //$NON-NLS-1$
    private static final String POSTGRES_DIR_NAME = "postgresql-9.0.4"; //$NON-NLS-1$
    private static final String DATA_DIR_NAME = "data"; //$NON-NLS-1$

    @SuppressWarnings("boxing")
    @Override
    public SequenceResult run(final IProgressMonitor monitor) {
        // Five ticks in total; both helpers receive this same SubMonitor and reuse it instead of
        // wrapping it again, so their update jobs draw on this budget.
        SubMonitor progress = SubMonitor.convert(monitor, 5);
        try {
            File baseDir = getContextProvider().getContext(IBaseDirectoryContext.class)
            .getBaseDirectory();
            File databaseDir = new File(baseDir, DATABASE_DIR_NAME);
            // Without a database directory there is no bundled server, so no command runs and the
            // step just finishes.
            if (databaseDir.exists()) {
                File postgresRootDir = new File(databaseDir, POSTGRES_DIR_NAME);
                File dataDir = new File(postgresRootDir, DATA_DIR_NAME);
                File binDir = new File(postgresRootDir, BIN);
                File libDir = new File(postgresRootDir, LIB);
                File executableFile = new File(binDir, getCtlFile());
                List<String> args = new ArrayList<String>();
                args.add(executableFile.getAbsolutePath());
                // pg_ctl status -D with the data directory asks whether a server is running for
                // that cluster; isRunningServer inspects its text output.
                args.add("status"); //$NON-NLS-1$
                args.add("-D"); //$NON-NLS-1$
                args.add(dataDir.getAbsolutePath());
                // 5000 is the timeout in milliseconds for waiting on the process.
                if (isRunningServer(args, binDir, 5000, progress)) {
                    final List<String> stopArgs = new ArrayList<String>();
                    stopArgs.add(executableFile.getAbsolutePath());
                    stopArgs.add("stop"); //$NON-NLS-1$
                    // -w makes pg_ctl wait until shutdown completes, and -m fast disconnects
                    // clients and rolls back open transactions instead of waiting for them to
                    // leave.
                    stopArgs.add("-w"); //$NON-NLS-1$
                    stopArgs.add("-m"); //$NON-NLS-1$
                    stopArgs.add("fast"); //$NON-NLS-1$

                    // Set the environment variables
                    List<String> env = new ArrayList<String>();
                    // The stop command names the data directory through PGDATA instead of -D, and
                    // LD_LIBRARY_PATH lets pg_ctl find the bundled shared libraries on Linux.
                    env.add("PGDATA=" + dataDir.getAbsolutePath()); //$NON-NLS-1$
                    env.add("LD_LIBRARY_PATH=" + libDir.getAbsolutePath()); //$NON-NLS-1$
                    String[] envArray = env.toArray(new String[env.size()]);
                    stopServer(stopArgs, binDir, 5000, envArray, progress);
                }
            }
        } catch (Exception e) {
            // Failures from either command are logged with the configured error text and
            // swallowed, including an IOException when pg_ctl cannot be started.
            InstallLog.install().log(Level.WARNING, getContextProvider().getContext(IConfigurationContext.class).get(getErrorMessageKey()), e);
        } finally {
            progress.done();
        }  
        return SequenceResult.createNext();
    }

    /**
     * Returns the pg_ctl file name
     * @return the pg_ctl file name
     */
    private String getCtlFile() {
        // Only Linux and macOS use the bare name; any other value of Platform.getOS() gets the
        // .exe name.
        if ("linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS())) { //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$
            return PG_CTL_FILE_NAME_NIX;
        } else {
            return PG_CTL_FILE_NAME_WIN;
        }
    }

    /**
     * Checks PostgreSQL bundled DB state.
     * @param command command line
     * @param workingDir command working directory
     * @param processTimeout timeout for executing the command, in miliseconds
     * @param monitor progress monitor
     * @throws IOException if command cannot be successfully executed
     * @throws ExecutionException if the process monitor reports an error
     */
    @SuppressWarnings("boxing")
    protected boolean isRunningServer(final List<String> command, final File workingDir, final long processTimeout,
            final IProgressMonitor monitor) throws IOException, ExecutionException {
        boolean result = false;
        // A null environment makes the child inherit the installer's environment, and the bin
        // directory is its working directory.
        Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), null, workingDir);
        SubMonitor progress = (monitor instanceof SubMonitor) ? (SubMonitor) monitor : SubMonitor.convert(monitor);
        // Every 3 ms the job rescales the remaining work to 5 and reports 2 of it, so the bar
        // keeps creeping forward while pg_ctl runs.
        UnknownProcessMonitorUpdateJob updateJob = new UnknownProcessMonitorUpdateJob(progress, 5, 2, 3);
        updateJob.schedule();
        try {
            ProcessMonitor processMonitor = new ProcessMonitor(process);
            processMonitor.waitForTermination(processTimeout);
            InstallLog.install().log(processMonitor.hasError() ? Level.SEVERE : Level.WARNING,
                    "PostgreSQL status combined output:\n" + processMonitor.getCombinedOutput()); //$NON-NLS-1$
            // Matching is case-insensitive on the combined output; any other output, including an
            // empty one, leaves result false.
            if (processMonitor.getCombinedOutput().toLowerCase().contains("server is running")) { //$NON-NLS-1$
               result = true;
            }
            // The error check comes after the match, so a reported error throws and discards a
            // true result.
            if (processMonitor.hasError()) {
                InstallLog.install().log(Level.SEVERE, processMonitor.getErrorMessage());
                throw new ExecutionException(getContextProvider().getContext(IConfigurationContext.class).get(getErrorMessageKey()));
            }
        } finally {
            // Cancelling in finally stops the periodic updates whether the command ended normally
            // or threw.
            updateJob.cancel();
        }
        return result;
    }

    /**
     * Stops the PostgreSQL bundled DB server
     * @param command command line
     * @param workingDir command working directory
     * @param processTimeout timeout for executing the command, in miliseconds
     * @param env Environment variables
     * @param monitor progress monitor
     * @throws IOException if command cannot be successfully executed
     * @throws ExecutionException if the process monitor reports an error
     */
    @SuppressWarnings("boxing")
    protected void stopServer(final List<String> command, final File workingDir,
            final long processTimeout, final String[] env, final IProgressMonitor monitor) throws IOException, ExecutionException {
        // Unlike the status call, a non-null env replaces the whole inherited environment, so this
        // process sees only PGDATA and LD_LIBRARY_PATH.
        Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), env, workingDir);
        SubMonitor progress = (monitor instanceof SubMonitor) ? (SubMonitor) monitor : SubMonitor.convert(monitor);
        UnknownProcessMonitorUpdateJob updateJob = new UnknownProcessMonitorUpdateJob(progress, 5, 2, 3);
        updateJob.schedule();
        try {
            ProcessMonitor processMonitor = new ProcessMonitor(process);
            processMonitor.waitForTermination(processTimeout);
            InstallLog.install().log(processMonitor.hasError() ? Level.SEVERE : Level.WARNING,
                    "PostgreSQL stop combined output:\n" + processMonitor.getCombinedOutput()); //$NON-NLS-1$
            // Only a reported error makes the stop fail; the output is logged but never checked.
            if (processMonitor.hasError()) {
                InstallLog.install().log(Level.SEVERE, processMonitor.getErrorMessage());
                throw new ExecutionException(getContextProvider().getContext(IConfigurationContext.class).get(getErrorMessageKey()));
            }
        } finally {
            updateJob.cancel();
        }
    }

    /**
     * Error message generated when there is a problem running commands
     */
    private TextKey getErrorMessageKey() {
        // The configuration context turns this key into the text used for every command failure,
        // both when logging and when throwing.
        return StopBundledDatabaseKeys.ERROR_MESSAGE;
    }

    // Private checked exception thrown by both helpers and caught by run's generic catch; it keeps
    // the message in its own field and returns it from getMessage, since the superclass
    // constructor is never given it.
    private static class ExecutionException extends Exception {

        private static final long serialVersionUID = 2154602633833350495L;

        private final String message;

        public ExecutionException(final String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
    }
}
