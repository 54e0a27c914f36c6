/*
 * Text listener that calls updateButtons on the GUI container after every text change, so the
 * buttons can follow field contents while the user types.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.container.ui.IGUIContainer;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

public class UpdateButtonsModifyListener implements ModifyListener {
	private final IGUIContainer container;

	public UpdateButtonsModifyListener(IGUIContainer container) {
		this.container = container;
	}

	public void modifyText(ModifyEvent event) {
		container.updateButtons();
	}
}
