/*
 * A canvas that animates an arc while working. setWorking(true) starts a display timer that
 * advances the angle by 30 degrees and repaints every 80 ms. The timer stops rescheduling once
 * working is false or the widget is disposed.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** A spinning arc shown while background work runs; blank when idle. */
public class TransWorkIndicator extends Canvas {

	private static final int FRAME_MILLIS = 80;

	private final int width;
	private final int height;
	private final int lineWidth;
	private boolean working;
	private int angle;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (isDisposed() || !working) {
				return;
			}
			// Twelve steps make a full turn, about 0.96 s at 80 ms per frame.
			angle = (angle + 30) % 360;
			redraw();
			getDisplay().timerExec(FRAME_MILLIS, this);
		}
	};

	public TransWorkIndicator(ITransBrandingProvider branding, Composite parent, int width, int height, int lineWidth) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.width = width;
		this.height = height;
		this.lineWidth = Math.max(1, lineWidth);
		addPaintListener(e -> {
			if (!working) {
				return;
			}
			e.gc.setAntialias(SWT.ON);
			e.gc.setLineWidth(this.lineWidth);
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			int inset = this.lineWidth;
			// The arc is inset by the line width so the stroke stays inside the canvas; for
			// example, a 32×32 canvas with line width 3 draws a 270-degree arc in a 26×26 box.
			e.gc.drawArc(inset, inset, this.width - 2 * inset, this.height - 2 * inset, -angle, 270);
		});
	}

	public void setWorking(boolean working) {
		// This guard keeps a second timer chain from starting while one already runs.
		if (this.working == working) {
			return;
		}
		this.working = working;
		redraw();
		if (working) {
			getDisplay().timerExec(FRAME_MILLIS, tick);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}
}
