/*
 * Base composite for Trans pages that stores its id under a shared data key and picks its
 * background mode from the branding.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TransComposite extends Composite {

	/** Widget data key under which every Trans widget keeps its id. */
	public static final String ID = "trans.id";

	public TransComposite(String id, ITransBrandingProvider branding, Composite parent) {
		super(parent, SWT.NONE);
		setData(ID, id);
		// A branded background image shows through the whole subtree.
		boolean image = branding != null && branding.getBackgroundImage() != null;
		// When there is no image, INHERIT_DEFAULT leaves child widgets on their own backgrounds.
		setBackgroundMode(image ? SWT.INHERIT_FORCE : SWT.INHERIT_DEFAULT);
	}

	@Override
	protected void checkSubclass() {
	}
}
