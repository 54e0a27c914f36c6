/*
 * Writes an index.html table of contents into the base directory, linking to the listed HTML files
 * and headed by four titles that are read from configuration. runWithErrorHandling takes the file
 * list and base directory from their contexts, hands everything to TOCHTMLGenerator, and then
 * moves the sequence on to the next step. Each title helper looks up the configuration context
 * afresh on every call, so a title is read only when the generator is built.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.TOCHTMLGenerator;
import com.privavik.pulse.installer.server.delivery.context.IListHTMLFiles;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer( {
    IListHTMLFiles.class, IBaseDirectoryContext.class,
    IConfigurationContext.class
} )
@ConfigurationConsumer( PrepareTOCKeys.class )
public class PrepareTOCProcessor extends ProcessorWithFatalErrorHandling {

  // Returns false for every status, so this processor adds no description of its own to any
  // failure raised while generating the page.
  protected boolean describeError(IStatus status, IUnexpectedErrorContext error) {
    return false;
  }

  protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
    throws Exception {
    
    IListHTMLFiles files = getContextProvider().getContext( IListHTMLFiles.class );
    IBaseDirectoryContext baseDir = getContextProvider().getContext( IBaseDirectoryContext.class );
    // The page name is fixed, so the target is always <base directory>/index.html, whatever files
    // are listed.
    File toc = new File( baseDir.getBaseDirectory(), "index.html" );
    // Argument order matters: page title, then the configuration, installer and sites section
    // titles, then the URL of the file list.
    new TOCHTMLGenerator( toc, 
        getTitle(),
        getConfigurationFilesTitle(), getInstallerFilesTitle(), getSitesFilesTitle(),
        files.getListURL() ).generate();
    
    // Reached only if generate() returns without throwing; any exception from it goes to the fatal
    // error handling instead.
    return SequenceResult.createNext();
  }

  // Each title getter looks up the configuration context on every call and returns the text stored
  // under its key.
  private String getConfigurationFilesTitle() {
    return getContextProvider().getContext( IConfigurationContext.class )
      .get( PrepareTOCKeys.CONFIGURATION_TITLE );
  }
  
  private String getTitle() {
    return getContextProvider().getContext( IConfigurationContext.class )
    .get( PrepareTOCKeys.HTML_TITLE );    
  }

  private String getInstallerFilesTitle() {
    return getContextProvider().getContext( IConfigurationContext.class )
      .get( PrepareTOCKeys.INSTALLERS_TITLE );
  }

  private String getSitesFilesTitle() {
    return getContextProvider().getContext( IConfigurationContext.class )
    .get( PrepareTOCKeys.SITES_TITLE );
  }
}
