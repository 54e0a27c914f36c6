/*
 * Branding for TransMessageDialog; where a value is null or empty, that class falls back to the
 * JFace default.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public interface ITransDialogBrandingProvider {

	RGB getContentsBackground();

	RGB getButtonBarBackground();

	Image getMessageDialogImage(int kind);

	int getMinimumButtonWidth();

	String getOKButtonLabel();

	String getCancelButtonLabel();
}
