/*
 * A composite for a fixed number of tiles, laid out in equal-width grid columns with 8-pixel gaps;
 * createNextSelectable fills the slots in order.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** Holds a fixed number of tile slots, side by side when horizontal, else one below the other. */
public class TransSelectableComposite extends Composite {

	private final TransSelectableGroup group;
	private final int count;
	private int created;

	public TransSelectableComposite(String id, TransSelectableGroup group, int count, boolean horizontal, Composite parent) {
		super(parent, SWT.NONE);
		setData(TransComposite.ID, id);
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		this.group = group;
		this.count = count;
		// Math.max keeps at least one column when count is zero.
		GridLayout layout = new GridLayout(horizontal ? Math.max(1, count) : 1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 8;
		layout.verticalSpacing = 8;
		setLayout(layout);
	}

	public TransSelectable createNextSelectable(String id) {
		// Once count tiles exist, further calls throw; disposing a tile later does not free its
		// slot.
		if (created == count) {
			throw new IllegalStateException("All " + count + " slots are taken");
		}
		created++;
		TransSelectable item = new TransSelectable(id, group, this);
		item.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return item;
	}
}
