/*
 * JFace message dialog whose image, contents and button-bar backgrounds, minimum button width and
 * confirm labels come from a branding provider. It falls back to the JFace defaults wherever the
 * provider returns null. openConfirm builds an OK and Cancel dialog and reports whether OK was
 * chosen.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** A message dialog that takes its image, colours and button labels from a dialog branding. */
public class TransMessageDialog extends MessageDialog {

	private final ITransDialogBrandingProvider branding;
	private final int dialogKind;

	public TransMessageDialog(ITransDialogBrandingProvider branding, Shell parent, String title, String message,
			int kind, String... buttonLabels) {
		// The default button is index 0, and the null image passed here leaves getImage to choose
		// through the branding.
		super(parent, title, null, message, kind, 0, buttonLabels);
		this.branding = branding;
		this.dialogKind = kind;
	}

	public static boolean openConfirm(ITransDialogBrandingProvider branding, Shell parent, String title, String message) {
		String ok = branding.getOKButtonLabel();
		String cancel = branding.getCancelButtonLabel();
		// OK is button 0, so only an open() result of 0 counts as confirmed.
		return new TransMessageDialog(branding, parent, title, message, CONFIRM,
				ok == null || ok.isEmpty() ? IDialogConstants.OK_LABEL : ok,
				cancel == null || cancel.isEmpty() ? IDialogConstants.CANCEL_LABEL : cancel).open() == 0;
	}

	@Override
	public Image getImage() {
		Image image = branding.getMessageDialogImage(dialogKind);
		return image != null ? image : super.getImage();
	}

	@Override
	protected Control createContents(Composite parent) {
		// The dialog's parent composite is painted so that the message area takes the branded
		// colour.
		paint(parent, branding.getContentsBackground());
		return super.createContents(parent);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control bar = super.createButtonBar(parent);
		// The bar exists only after super returns, so it is painted afterwards.
		paint((Composite) bar, branding.getButtonBarBackground());
		return bar;
	}

	@Override
	protected void setButtonLayoutData(Button button) {
		super.setButtonLayoutData(button);
		GridData data = (GridData) button.getLayoutData();
		// The hint can only grow; for example, a JFace hint of 75 with a branded minimum of 90
		// gives 90.
		data.widthHint = Math.max(data.widthHint, branding.getMinimumButtonWidth());
	}

	private static void paint(Composite composite, RGB rgb) {
		// A null colour leaves the JFace background untouched.
		if (rgb != null) {
			composite.setBackgroundMode(SWT.INHERIT_FORCE);
			composite.setBackground(new Color(rgb));
		}
	}
}
