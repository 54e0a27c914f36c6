/*
 * Turns off shortcut updating by clearing the flag on the shortcuts information context it
 * provides, then moves on to the next step of the sequence.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextProvider( IShortcutsInformationContext.class )
public class DisableShortcutsInformationProcessor extends ProcessorWithFatalErrorHandling {

  /**
   * Returns false without writing any description into the error context.
   */
  @Override
  protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
    return false;
  }

  @Override
  protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
    IShortcutsInformationContext context = getContextProvider()
        .getContext( IShortcutsInformationContext.class );
    context.setShortcutUpdatingEnabled( false );
    return SequenceResult.createNext();
  }

}
