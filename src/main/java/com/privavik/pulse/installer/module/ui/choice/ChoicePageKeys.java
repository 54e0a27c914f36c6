/*
 * Declares the configuration keys InstallModePage reads to build its tile group. The group
 * receives them in this order: normal background, hover background, selected overlay, then the
 * icon, title and subtitle placements.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerArrayKey;
import com.privavik.pulse.installer.annotation.KeyMeta;

/**
 * Look of the choice tiles. A placement is "x,y" or "x,y,width" in pixels inside a tile; the
 * images are stretched over the tile, and a missing one is simply not drawn.
 */
public interface ChoicePageKeys extends ConsumedKeySet {

	@KeyMeta(name = "choice.page.background.normal", required = false)
	public ImageKey BACKGROUND_NORMAL = new ImageKey();

	@KeyMeta(name = "choice.page.background.hover", required = false)
	public ImageKey BACKGROUND_HOVER = new ImageKey();

	@KeyMeta(name = "choice.page.selected.overlay", required = false)
	public ImageKey SELECTED_OVERLAY = new ImageKey();

	/**
	 * Unlike the three images, these keys do not set required = false.
	 */
	@KeyMeta(name = "choice.page.item.icon.placement")
	public IntegerArrayKey ITEM_ICON_PLACEMENT = new IntegerArrayKey();

	@KeyMeta(name = "choice.page.item.title.placement")
	public IntegerArrayKey ITEM_TITLE_PLACEMENT = new IntegerArrayKey();

	@KeyMeta(name = "choice.page.item.subtitle.placement")
	public IntegerArrayKey ITEM_SUBTITLE_PLACEMENT = new IntegerArrayKey();
}
