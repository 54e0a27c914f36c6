/*
 * Shows a final page after a fatal error, combining the configured message pattern with the
 * description recorded in the error context, and returns the container's result once the page is
 * left. The page is always complete and offers neither back nor cancel, so the only way out is
 * forward.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

/**
 * The page after a fatal error: the configured message with the recorded description; Next ends
 * the installer.
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(GenericErrorKeys.class)
public class ErrorModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new TitledContentPage(GenericErrorKeys.TITLE) {
			@Override
			protected void createBodyContents(Composite body) {
				// The message is a MessageFormat pattern: "Install failed: {0}" with the
				// description disk full gives Install failed: disk full; apostrophes in the
				// pattern act as quotes.
				String message = getContextProvider().getContext(IConfigurationContext.class).get(GenericErrorKeys.MESSAGE);
				String description = getContextProvider().getContext(IUnexpectedErrorContext.class).getSimpleErrorDescription();
				getToolkit().adjustForFullWidth(getToolkit().createDirectLabel(body, MessageFormat.format(message, description)));
			}

			public boolean isComplete() {
				return true;
			}

			public boolean canGoBack() {
				return false;
			}

			@Override
			public boolean canCancel() {
				return false;
			}

			public SequenceResult goForward() {
				return SequenceResult.createNext();
			}

			public SequenceResult goBackward() {
				return null;
			}
		});
		return container.waitForModule();
	}
}
