/*
 * A composite that rebuilds its children on every show: an icon on the left, a wrapping message on
 * the right, and, when link text is given, a link under the message.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/** An icon beside a wrapped message, with an optional link below the message. */
public class TransNotification extends TransComposite {

	public TransNotification(String id, ITransBrandingProvider branding, Composite parent) {
		super(id, branding, parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);
	}

	public void show(Image icon, String message, String linkText, Listener linkListener, String toolTip) {
		// The old children are disposed first, so repeated calls replace the content instead of
		// stacking it.
		for (Control c : getChildren()) {
			c.dispose();
		}
		Label image = new Label(this, SWT.NONE);
		image.setImage(icon);
		// The icon spans two rows when a link follows, keeping the link in the right column under
		// the message; with null linkText the span is 1.
		image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, linkText == null ? 1 : 2));
		Label text = new Label(this, SWT.WRAP);
		text.setText(message == null ? "" : message);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (linkText != null) {
			Link link = new Link(this, SWT.NONE);
			link.setText("<a>" + linkText + "</a>");
			if (linkListener != null) {
				link.addListener(SWT.Selection, linkListener);
			}
		}
		setToolTipText(toolTip);
		// Lays out the whole subtree again so that the new children get their sizes.
		layout(true, true);
	}
}
