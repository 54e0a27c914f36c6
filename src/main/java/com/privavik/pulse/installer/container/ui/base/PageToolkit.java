/*
 * Builds a page's widgets. Localized factories read text from the configuration context, turning
 * null into an empty string, and read images from the images context. Every text widget gets the
 * dialog font. Branding comes from the shell branding context of the same provider.
 * adjustForFullWidth uses the page width fixed at construction to set a wrap width, and
 * getTextExtent measures text in a control's current font.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Widget factory of a page. "Localized" widgets take their text or image from a configuration
 * key, "direct" ones from a literal.
 */
public class PageToolkit {

	/**
	 * Source of the configuration, images and branding contexts; each helper looks the context up
	 * on every call rather than caching it.
	 */
	private final IScopedContextProvider provider;
	/**
	 * Width in pixels that adjustForFullWidth gives wrapping controls, minus their horizontal
	 * indent.
	 */
	private final int maximumContentsWidth;

	public PageToolkit(IScopedContextProvider provider, int maximumContentsWidth) {
		this.provider = provider;
		this.maximumContentsWidth = maximumContentsWidth;
	}

	public ITransBrandingProvider getBranding() {
		return provider.getContext(IShellBrandingContext.class);
	}

	public int getMaximumContentsWidth() {
		return maximumContentsWidth;
	}

	private String text(TextKey key) {
		String text = provider.getContext(IConfigurationContext.class).get(key);
		// A missing text becomes empty, so labels and radios show nothing instead of failing;
		// createLocalizedCheckbox relies on this to detect an absent key.
		return text == null ? "" : text;
	}

	public TransLabel createLocalizedMessageLabel(Composite parent, TextKey key) {
		return createDirectLabel(parent, text(key));
	}

	public TransLabel createDirectLabel(Composite parent, String text) {
		// SWT.WRAP lets the text break over several lines once the layout gives the label a
		// bounded width, as adjustForFullWidth does.
		TransLabel label = new TransLabel("label", parent, SWT.WRAP);
		label.setText(text == null ? "" : text);
		adaptFont(label);
		return label;
	}

	public TransLabel createLocalizedImageLabel(Composite parent, ImageKey key) {
		TransLabel label = new TransLabel("image", parent, SWT.NONE);
		// The image belongs to the images context's cache, which disposes it when the display goes
		// away, so this label must not dispose it.
		label.setImage(provider.getContext(IImagesContext.class).get(key));
		return label;
	}

	/** Returns null when the key has no text: the checkbox is then left out. */
	public TransCheckbox createLocalizedCheckbox(String id, Composite parent, TextKey key) {
		String text = text(key);
		if (text.isEmpty()) {
			return null;
		}
		TransCheckbox checkbox = new TransCheckbox(id, parent);
		checkbox.setText(text);
		adaptFont(checkbox);
		return checkbox;
	}

	public TransRadio createLocalizedRadio(String id, Composite parent, TextKey key) {
		TransRadio radio = new TransRadio(id, parent);
		// Unlike the checkbox, a radio is created even when the text is missing, and it then has
		// an empty label.
		radio.setText(text(key));
		adaptFont(radio);
		return radio;
	}

	public TransNotification createDirectNotification(String id, Composite parent) {
		TransNotification notification = new TransNotification(id, getBranding(), parent);
		adaptFont(notification);
		return notification;
	}

	/**
	 * Stretches the control over the row and gives wrapping text the page width. An existing
	 * GridData keeps its span and indents; a centred label centres its text instead.
	 */
	public void adjustForFullWidth(Control control) {
		Object current = control.getLayoutData();
		// Reusing existing GridData keeps its span and indents; new GridData starts with width
		// hint SWT.DEFAULT and left alignment, so it never takes the centring branch.
		GridData data = current instanceof GridData ? (GridData) current : new GridData();
		// Checked before the alignment becomes FILL below, because that assignment would otherwise
		// erase the request for centring.
		if (data.horizontalAlignment == SWT.CENTER && control instanceof Label) {
			((Label) control).setAlignment(SWT.CENTER);
		}
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		// An explicit width hint is kept. Example: a page width of 500 and an indent of 20 give a
		// hint of 480, so the indent plus the text still fits the page.
		if (data.widthHint == SWT.DEFAULT) {
			data.widthHint = maximumContentsWidth - data.horizontalIndent;
		}
		control.setLayoutData(data);
	}

	public void adaptFont(Control control) {
		// The dialog font comes from the JFace registry, which manages it, so controls do not
		// dispose it.
		control.setFont(JFaceResources.getDialogFont());
	}

	public void makeBold(Control control) {
		control.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
	}

	public Point getTextExtent(String text, Control control) {
		GC gc = new GC(control);
		try {
			// Set explicitly so the measured size matches the control's current font, for example
			// after makeBold.
			gc.setFont(control.getFont());
			return gc.textExtent(text);
		} finally {
			// The GC holds a native resource, so it is released even when measuring throws.
			gc.dispose();
		}
	}
}
