/*
 * Opens the index.html file found in the base directory from IBaseDirectoryContext in a browser
 * through BrowserServices, then continues to the next step.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer( { IBaseDirectoryContext.class } )
public class DisplayTOCProcessor extends ProcessorWithFatalErrorHandling {

  // Returns false without writing any description into the error context.
  @Override
  protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
    return false;
  }

  @Override
  protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
    IBaseDirectoryContext dirs = getContextProvider().getContext( IBaseDirectoryContext.class );
    File indexFile = new File( dirs.getBaseDirectory(), "index.html" ); //$NON-NLS-1$
    
    // File.toURI gives an absolute file: URI; any exception from converting it or from opening the
    // browser propagates out of runWithErrorHandling.
    BrowserServices.openURL( indexFile.toURI().toURL() );
    
    return SequenceResult.createNext();
  }

}
