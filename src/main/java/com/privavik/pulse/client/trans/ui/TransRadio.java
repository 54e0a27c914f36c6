/*
 * Wraps one SWT radio Button in its own FillLayout composite and passes selection, text,
 * enablement and font through the wrapper.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A radio button that forms no group with its siblings: it sits alone in its own composite, so the
 * page decides which radios exclude each other. Its selection events are the radio's own.
 */
public class TransRadio extends Composite {

	private final Button button;

	public TransRadio(String id, Composite parent) {
		super(parent, SWT.NONE);
		setData(TransComposite.ID, id);
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		setLayout(new FillLayout());
		button = new Button(this, SWT.RADIO);
		// Each click of the button is re-sent as a Selection event on the wrapper, so listeners
		// added there hear it; the new Event carries none of the original's details.
		button.addListener(SWT.Selection, e -> notifyListeners(SWT.Selection, new Event()));
	}

	public boolean getSelection() {
		return button.getSelection();
	}

	public void setSelection(boolean selected) {
		button.setSelection(selected);
	}

	public void setText(String text) {
		button.setText(text);
	}

	public void addSelectionListener(SelectionListener listener) {
		// Registers on the wrapper, which is where the forwarded events arrive.
		addTypedListener(listener, SWT.Selection);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Set on both widgets so the button's own state matches the wrapper's.
		button.setEnabled(enabled);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		button.setFont(font);
	}
}
