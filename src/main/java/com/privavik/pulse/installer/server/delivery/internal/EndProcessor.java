/*
 * Ends the current sequence by jumping back to the parent sequence, with no progress work.
 * Subclasses pick a text key whose configured text is printed to standard output first, and their
 * ConfigurationConsumer annotation lets the configuration check report that key when its value is
 * missing.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Ends the installer as completed; a subclass first prints its message (unattended runs).
 */
public class EndProcessor extends Processor {

	protected TextKey getMessage() {
		return null;
	}

	@Override
	public int getTotalWork() {
		return 0;
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		// The base class returns null, so a plain EndProcessor prints nothing.
		if (getMessage() != null) {
			System.out.println(getContextProvider().getContext(IConfigurationContext.class).get(getMessage()));
		}
		return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
	}

	@ConfigurationConsumer(ServerStateKeys.class)
	public static class UpToDate extends EndProcessor {
		@Override
		protected TextKey getMessage() {
			return ServerStateKeys.UP_TO_DATE;
		}
	}

	@ConfigurationConsumer(ServerStateKeys.class)
	public static class NotInstalled extends EndProcessor {
		@Override
		protected TextKey getMessage() {
			return ServerStateKeys.NOT_INSTALLED;
		}
	}
}
