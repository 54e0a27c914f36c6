/*
 * An SWT label that keeps its id and can paint a faint shadow copy of its text through a paint
 * listener it adds and removes.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TransLabel extends Label {

	private PaintListener dropEffect;

	public TransLabel(String id, Composite parent, int style) {
		super(parent, style);
		setData(TransComposite.ID, id);
	}

	/** Draws a faint shadow of the text one pixel down and right. */
	public void setDropEffect(boolean enabled) {
		// Holding the listener in a field turns repeated calls with the same value into no-ops and
		// lets disabling remove exactly that listener.
		if (enabled == (dropEffect != null)) {
			return;
		}
		if (enabled) {
			dropEffect = new PaintListener() {
				public void paintControl(PaintEvent e) {
					String text = getText();
					if (text.isEmpty()) {
						return;
					}
					Point size = e.gc.textExtent(text);
					// Centred text starts half the spare width in; for example, a 200-pixel label
					// with 120-pixel text gives x 40, so the shadow is drawn at 41.
					int x = (getAlignment() & SWT.CENTER) != 0 ? (getSize().x - size.x) / 2 : 0;
					// An alpha of 60 out of 255 keeps the shadow faint.
					e.gc.setAlpha(60);
					e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
					e.gc.drawText(text, x + 1, 1, true);
				}
			};
			addPaintListener(dropEffect);
		} else {
			removePaintListener(dropEffect);
			dropEffect = null;
		}
		redraw();
	}

	@Override
	protected void checkSubclass() {
	}
}
