/*
 * Processor whose run does no work: it reads and writes no context and returns null instead of a
 * SequenceResult.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

public class GenerateOneInstallConfigurationProcessor extends Processor {

  @Override
  public SequenceResult run( IProgressMonitor monitor ) {
    return null;
  }

}
