/*
 * Resolves the local host's name and stores it in the ILocalHostnameContext it provides. If
 * resolution fails, describeError records a warning status that carries the original exception.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.ILocalHostnameContext;

import java.net.InetAddress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@ContextProvider( ILocalHostnameContext.class )
public class InitializeLocalHostnameProcessor extends ProcessorWithFatalErrorHandling {

  @Override
  protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
    // A lookup failure, such as the UnknownHostException that InetAddress.getLocalHost can throw,
    // is recorded as a WARNING status with the cause attached, not as a simple description.
    errorContext.addError( new Status( IStatus.WARNING, "com.privavik.pulse.installer.server.delivery", "Unable to determine the local hostname.", status.getException() ) ); //$NON-NLS-1$ //$NON-NLS-2$
    return true;
  }

  @Override
  protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
    InetAddress address = InetAddress.getLocalHost();
    ILocalHostnameContext context = getContextProvider().getContext( ILocalHostnameContext.class );
    // getHostName may do a reverse lookup and can return the textual IP address when no name is
    // found.
    context.setHostname( address.getHostName() );
    return SequenceResult.createNext();
  }

}
