/*
 * Holds the tiles of one choice, the single selected tile, and the images and placements every
 * tile reads when painting and sizing. Tiles add and remove themselves. Both clicks and
 * setSelection go through select, which redraws all tiles and then notifies JFace selection
 * listeners with a StructuredSelection holding the tile, or EMPTY.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;

/**
 * Selection model shared by the tiles of a choice page. At most one tile is selected; a lone tile
 * toggles on every click. Listeners hear about every click.
 */
public class TransSelectableGroup implements ISelectionProvider {

	/**
	 * These fields are package-visible so tiles read them directly; null images are skipped when
	 * drawing, and null placements fall back to the tile's defaults.
	 */
	final Image normalBackground;
	final Image hoverBackground;
	final Image selectedOverlay;
	final int[] iconPlacement;
	final int[] titlePlacement;
	final int[] notesPlacement;
	private final List<TransSelectable> items = new ArrayList<TransSelectable>();
	/**
	 * Listeners can be added or removed while an event is being delivered.
	 */
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();
	private TransSelectable selected;

	/** The tiles draw on the page's own background, so the branding adds nothing here. */
	public TransSelectableGroup(ITransBrandingProvider branding, Image normalBackground, Image hoverBackground,
			Image selectedOverlay, int[] iconPlacement, int[] titlePlacement, int[] notesPlacement) {
		this.normalBackground = normalBackground;
		this.hoverBackground = hoverBackground;
		this.selectedOverlay = selectedOverlay;
		this.iconPlacement = iconPlacement;
		this.titlePlacement = titlePlacement;
		this.notesPlacement = notesPlacement;
	}

	void add(TransSelectable item) {
		items.add(item);
	}

	void remove(TransSelectable item) {
		items.remove(item);
		if (selected == item) {
			// A disposed tile cannot stay selected; listeners are not told of this change.
			selected = null;
		}
	}

	boolean isSelected(TransSelectable item) {
		return selected == item;
	}

	void clicked(TransSelectable item) {
		// With several tiles a click always selects, even the tile already selected; with one
		// tile, clicking it again clears the selection. In every case select runs and listeners
		// fire.
		select(items.size() == 1 && selected == item ? null : item);
	}

	private void select(TransSelectable item) {
		selected = item;
		// Every tile is redrawn, because the old selection must lose its overlay and border.
		for (TransSelectable t : items) {
			t.redraw();
		}
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener l : listeners) {
			l.selectionChanged(event);
		}
	}

	@Override
	public IStructuredSelection getSelection() {
		return selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected);
	}

	@Override
	public void setSelection(ISelection selection) {
		// Only the first element counts; anything that is not a tile of this group clears the
		// selection, as StructuredSelection.EMPTY does.
		Object first = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		select(items.contains(first) ? (TransSelectable) first : null);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}
}
