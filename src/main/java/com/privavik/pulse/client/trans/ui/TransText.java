/*
 * A bordered single-line SWT text field that keeps its id; SINGLE and BORDER are always added to
 * the caller's style.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TransText extends Text {

	public TransText(String id, ITransBrandingProvider branding, Composite parent, int style) {
		super(parent, style | SWT.SINGLE | SWT.BORDER);
		setData(TransComposite.ID, id);
	}

	/**
	 * The empty override allows subclassing Text.
	 */
	@Override
	protected void checkSubclass() {
	}
}
