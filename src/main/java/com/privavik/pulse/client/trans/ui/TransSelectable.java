/*
 * A canvas tile painted from the images and placements of its TransSelectableGroup, with hover
 * tracked from mouse enter and exit events. A left-button release on an enabled tile reports the
 * click to the group, which owns the selection and redraws every tile. Disposing a tile removes it
 * from the group. Only code in this package can construct a tile, so tiles are made through
 * TransSelectableComposite.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A clickable tile: the group's background (hover variant under the mouse), the selected overlay,
 * then icon, title and notes, each at its placement {x, y[, width]}.
 */
public class TransSelectable extends Canvas {

	/**
	 * These default {x, y} placements apply when the group's array is null or has fewer than two
	 * entries.
	 */
	private static final int[] ICON = { 8, 8 };
	private static final int[] TITLE = { 64, 8 };
	private static final int[] NOTES = { 64, 28 };
	/**
	 * Lower bounds for computeSize when the background image is smaller than this or absent.
	 */
	private static final int MIN_WIDTH = 240;
	private static final int MIN_HEIGHT = 64;

	private final TransSelectableGroup group;
	private Image image;
	private String text = "";
	private String notes = "";
	private boolean hover;

	TransSelectable(String id, TransSelectableGroup group, Composite parent) {
		// Double buffering keeps the frequent repaints, one on every hover change, free of
		// flicker.
		super(parent, SWT.DOUBLE_BUFFERED);
		this.group = group;
		setData(TransComposite.ID, id);
		// Joining the group at construction puts this tile in the group's selection and redraw
		// loop.
		group.add(this);
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.MouseEnter, e -> setHover(true));
		addListener(SWT.MouseExit, e -> setHover(false));
		addListener(SWT.MouseUp, e -> {
			if (e.button == 1 && isEnabled()) {
				group.clicked(this);
			}
		});
		addListener(SWT.Dispose, e -> group.remove(this));
	}

	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		redraw();
	}

	public void setNotes(String notes) {
		this.notes = notes == null ? "" : notes;
		redraw();
	}

	private void setHover(boolean hover) {
		this.hover = hover;
		redraw();
	}

	private static int[] place(int[] placement, int[] fallback) {
		// Only x and y are required; notesLayout reads a third entry, if present, as a width.
		return placement != null && placement.length >= 2 ? placement : fallback;
	}

	private TextLayout notesLayout(int width) {
		int[] p = place(group.notesPlacement, NOTES);
		TextLayout layout = new TextLayout(getDisplay());
		layout.setFont(getFont());
		layout.setText(notes);
		// Without a width entry the notes wrap 8 pixels short of the right edge; for example, a
		// 300-pixel tile with notes at x 64 wraps at 228. The floor of 1 keeps the width valid on
		// very narrow tiles.
		layout.setWidth(Math.max(1, p.length > 2 ? p[2] : width - p[0] - 8));
		return layout;
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		// Under the mouse the hover image is used if the group has one, otherwise the normal
		// image.
		Image background = hover && group.hoverBackground != null ? group.hoverBackground : group.normalBackground;
		drawScaled(gc, background, area);
		boolean selected = group.isSelected(this);
		if (selected) {
			drawScaled(gc, group.selectedOverlay, area);
		}
		if (selected || hover) {
			gc.setForeground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.setLineWidth(selected ? 2 : 1);
			// The border is inset by one pixel so that the 2-pixel selected line is not clipped.
			gc.drawRectangle(1, 1, area.width - 2, area.height - 2);
		}
		if (image != null && !image.isDisposed()) {
			int[] p = place(group.iconPlacement, ICON);
			gc.drawImage(image, p[0], p[1]);
		}
		gc.setForeground(getForeground());
		int[] t = place(group.titlePlacement, TITLE);
		// The bold font belongs to JFace's font registry, so it is not disposed here.
		gc.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		gc.drawText(text, t[0], t[1], true);
		gc.setFont(getFont());
		int[] n = place(group.notesPlacement, NOTES);
		TextLayout layout = notesLayout(area.width);
		layout.draw(gc, n[0], n[1]);
		// TextLayout holds native resources, so it is disposed after every use.
		layout.dispose();
	}

	private static void drawScaled(GC gc, Image image, Rectangle area) {
		if (image == null || image.isDisposed()) {
			return;
		}
		Rectangle b = image.getBounds();
		// Stretches the whole image across the client area, whatever its aspect ratio.
		gc.drawImage(image, 0, 0, b.width, b.height, 0, 0, area.width, area.height);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Rectangle bg = group.normalBackground == null ? new Rectangle(0, 0, 0, 0) : group.normalBackground.getBounds();
		// Without a width hint the width is the larger of 240 and the background width; for
		// example, a 300-pixel background gives 300.
		int width = wHint != SWT.DEFAULT ? wHint : Math.max(MIN_WIDTH, bg.width);
		int height = Math.max(MIN_HEIGHT, bg.height);
		if (image != null) {
			int[] p = place(group.iconPlacement, ICON);
			height = Math.max(height, p[1] + image.getBounds().height + 8);
		}
		TextLayout layout = notesLayout(width);
		// Height grows to fit the wrapped notes plus an 8-pixel bottom margin; for example, notes
		// at y 28 that wrap to 40 pixels need 76, which is above the 64 floor.
		height = Math.max(height, place(group.notesPlacement, NOTES)[1] + layout.getBounds().height + 8);
		layout.dispose();
		return new Point(width, hHint != SWT.DEFAULT ? hHint : height);
	}
}
