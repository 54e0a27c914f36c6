/*
 * A wrapping SWT check box that keeps its id under TransComposite.ID.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class TransCheckbox extends Button {

	public TransCheckbox(String id, Composite parent) {
		super(parent, SWT.CHECK | SWT.WRAP);
		setData(TransComposite.ID, id);
	}

	/**
	 * The empty override lifts SWT's ban on subclassing Button.
	 */
	@Override
	protected void checkSubclass() {
	}
}
