/*
 * Base class for install steps that run an external command-line tool and wait for it to finish.
 * Subclasses supply the configuration files, their titles and descriptions, two message keys and
 * an operation name. executeCLI first registers those files in the IListHTMLFiles context and
 * shows a detail message. It then starts the process in the given folder and waits while a
 * progress job updates the monitor. setProgressCallback must be called before executeCLI, which
 * uses the stored callback directly. When the process monitor reports an error, the output is
 * logged as severe and a CLIExecutionException with a configured message is thrown.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.server.delivery.common.ExecutableNameService;
import com.privavik.pulse.installer.server.delivery.context.FileType;
import com.privavik.pulse.installer.server.delivery.context.IListHTMLFiles;
import com.privavik.pulse2.common.util.ProcessMonitor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@ConfigurationConsumer(RunCLIKeys.class)
public abstract class RunCLIProcessor extends ServerConfigurationProcessor implements IProgressAwareProcessor {

    /**
     * Assigned by setProgressCallback and read only in executeCLI.
     */
    private IProgressVisualization progressVisualization;

    
    protected File getCLIExecutable(){
      IConfigurationContext configuration = getContextProvider().getContext(
              IConfigurationContext.class );
      File folder = new File( getInstallFolder(), configuration.get( RunCLIKeys.CLI_FOLDER_NAME ) );
      File file = new File( folder, ExecutableNameService.getExecutableFilename( configuration, RunCLIKeys.CLI_EXECUTABLE_NAME ) );
      if ( file.exists() ) {
          return file;
      }
      else {
          file = new File( folder, getContextProvider().getContext(
              IConfigurationContext.class ).get(RunCLIKeys.CLI_EXECUTABLE_NAME ) );
          return file;
      }
    }
    
    protected void executeCLI(List<String> cliCommand, File cliFolder,
            long maxWaitTime, IProgressMonitor monitor) throws IOException,
            CLIExecutionException {
        // Configuration files are listed before the process starts, so they stay listed even when
        // exec or the tool itself fails.
        processConfigurationFiles();
        
        this.progressVisualization.showDetails( 
                getContextProvider().getContext( 
                IConfigurationContext.class ).get( getDetailMessageKey() ) );
        // With an array, each element becomes one argument without shell parsing. A null
        // environment makes the child inherit the installer's environment, and cliFolder becomes
        // its working directory.
        Process process = Runtime.getRuntime().exec( cliCommand.toArray( new String[cliCommand
                .size()] ), null, cliFolder );
        // attach a progress job


        SubMonitor subMonitor = monitor instanceof SubMonitor ? (SubMonitor) monitor
                : SubMonitor.convert( monitor );

        UnknownProcessMonitorUpdateJob job = new UnknownProcessMonitorUpdateJob( subMonitor, 401,
                2, 333L );
        job.schedule();
        try {
            ProcessMonitor processMonitor = new ProcessMonitor( process );
            processMonitor.waitForTermination( maxWaitTime );
            // The combined output is always logged, at SEVERE when an error was detected and at
            // WARNING otherwise, so the tool's output is kept even on success.
            InstallLog.install().log(
                    processMonitor.hasError() ? Level.SEVERE : Level.WARNING,
                    getOperationName() + " combined output:\n" + processMonitor.getCombinedOutput() );
            if ( processMonitor.hasError() ) {
                InstallLog.install().log( Level.SEVERE, processMonitor.getErrorMessage() );
                // The message comes from the configuration under the subclass's error key.
                // ServerConfigurationProcessor.describeError later copies the exception's
                // execution message into the error context.
                throw new CLIExecutionException( 
                        getContextProvider().getContext( 
                        IConfigurationContext.class ).get( getCLIErrorKey() ) );
            }
        } finally {
            // Cancelled in finally, so the progress job stops whether the tool succeeds, reports
            // an error or the wait throws.
            job.cancel();
        }
    }

    /**
     * Each file is added as a URL with type CONFIGURATION. A file that cannot be turned into a URL
     * throws MalformedURLException out of executeCLI before the process is started.
     */
    private void processConfigurationFiles() throws MalformedURLException {
        for (File file : getConfigurationFiles()) {
            IListHTMLFiles listFiles = getContextProvider().getContext(
                    IListHTMLFiles.class );
            listFiles.addListURL( file.toURI().toURL(), file.getName(),
                    getConfigurationFileTitle( file ), getConfigurationDescription( file ),
                    FileType.CONFIGURATION );
        }
    }

    /**
     * The returned array is iterated directly, so it must not be null.
     */
    protected abstract File[] getConfigurationFiles();

    protected abstract String getConfigurationFileTitle(File file);

    protected abstract String getConfigurationDescription(File file);

    protected abstract TextKey getCLIErrorKey();

    protected abstract TextKey getDetailMessageKey();

    protected abstract String getOperationName();

	@Override
	public void setProgressCallback(IProgressVisualization monitor) {
		progressVisualization = monitor;
	}
}
