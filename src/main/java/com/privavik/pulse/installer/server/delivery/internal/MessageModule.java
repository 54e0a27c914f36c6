/*
 * Shows one fixed message page and waits for the user. Each subclass binds a title and message key
 * pair from ServerStateKeys, and run shows them on the GUI container with back and cancel turned
 * off. The result of the container's wait is returned unchanged as the step's result.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

/**
 * A page with a configured message and no way back; Next goes on.
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(ServerStateKeys.class)
public abstract class MessageModule extends Module {

	private final TextKey title;
	private final TextKey message;

	protected MessageModule(TextKey title, TextKey message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		// An anonymous page subclass turns off both back and cancel, leaving forward as the only
		// way out.
		container.showPage(new AbstractMessagePage(title, message) {
			@Override
			public boolean canGoBack() {
				return false;
			}

			@Override
			public boolean canCancel() {
				return false;
			}
		});
		return container.waitForModule();
	}

	public static class UpToDate extends MessageModule {
		public UpToDate() {
			super(ServerStateKeys.UP_TO_DATE_TITLE, ServerStateKeys.UP_TO_DATE);
		}
	}

	public static class NotInstalled extends MessageModule {
		public NotInstalled() {
			super(ServerStateKeys.NOT_INSTALLED_TITLE, ServerStateKeys.NOT_INSTALLED);
		}
	}

	public static class Uninstalled extends MessageModule {
		public Uninstalled() {
			super(ServerStateKeys.UNINSTALLED_TITLE, ServerStateKeys.UNINSTALLED);
		}
	}
}
