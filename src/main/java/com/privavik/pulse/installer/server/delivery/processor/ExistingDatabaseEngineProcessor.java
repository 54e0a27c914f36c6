/*
 * Sets the database engine option to INSTALLED without reading any setting, then continues to the
 * next step; the unattended settings processor treats this same value as the case that requires
 * database connection keys.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextProvider(IDatabaseEngineOptionContext.class)
public class ExistingDatabaseEngineProcessor extends Processor {

  public SequenceResult run( IProgressMonitor monitor ) {
    IDatabaseEngineOptionContext dbOptionCtx = getContextProvider().getContext( IDatabaseEngineOptionContext.class );            
    dbOptionCtx.setEngineOption( DatabaseEngine.INSTALLED );
    return SequenceResult.createNext();
  }

}
