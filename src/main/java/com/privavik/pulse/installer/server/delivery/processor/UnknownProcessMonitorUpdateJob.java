/*
 * Keeps a SubMonitor moving while an external process of unknown length runs: each run reports
 * some work, then reschedules itself after refreshPeriod milliseconds until the job is cancelled.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Periodically updates the provided progress monitor to indicate some activity
 * when monitoring a process for which the work remaining is not known.
 */
public class UnknownProcessMonitorUpdateJob
  extends Job {

  private final SubMonitor monitorToUpdate;
  private final int workRemainingPerPeriod; 
  private final int workedPerPeriod;
  private final long refreshPeriod;
  
  public UnknownProcessMonitorUpdateJob(final SubMonitor monitorToUpdate,  
                                         final int workRemainingPerPeriod, 
                                         final int workedPerPeriod,
                                         final long refreshPeriod){
    super("Unknown process monitor update");
    this.monitorToUpdate = monitorToUpdate;
    this.workRemainingPerPeriod = workRemainingPerPeriod; 
    this.workedPerPeriod = workedPerPeriod;
    this.refreshPeriod = refreshPeriod;
  }
  
  @Override
  protected IStatus run( IProgressMonitor monitor ) {
    // Once cancelled, returning without calling schedule ends the loop.
    if( monitor.isCanceled() ) {
      return Status.OK_STATUS;
    }
    // setWorkRemaining rescales what is left before worked consumes part of it, so with 5 and 2
    // each period uses 2/5 of the remainder (40%, then 24% more, and so on) and the bar never
    // quite fills.
    this.monitorToUpdate.setWorkRemaining( this.workRemainingPerPeriod );
    this.monitorToUpdate.worked( this.workedPerPeriod );
    schedule( refreshPeriod );
    return Status.OK_STATUS;
  }
      
}
