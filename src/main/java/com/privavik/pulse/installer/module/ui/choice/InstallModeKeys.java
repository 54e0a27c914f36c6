/*
 * Declares the configuration keys of InstallModePage: a title and a message, then six option slots
 * of title, notes and image, all with required = false. InstallModePage reads the slots through
 * arrays indexed 0 to 5, so slot N here sits at index N − 1 there. Adding a seventh option means
 * extending those arrays too.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the install-mode choice. Each of the six options is offered only when its title is
 * configured; choosing option N leaves the page with the jump "optionN".
 */
public interface InstallModeKeys extends ConsumedKeySet {

	/**
	 * The page heading, handed to the TitledContentPage constructor.
	 */
	@KeyMeta(name = "install.mode.title")
	public TextKey TITLE = new TextKey();

	/**
	 * Shown above the tiles in a full-width label.
	 */
	@KeyMeta(name = "install.mode.message")
	public TextKey MESSAGE = new TextKey();

	/**
	 * An absent or empty title leaves option 1 out, whatever its notes and image hold.
	 */
	@KeyMeta(name = "install.mode.option1.title", required = false)
	public TextKey OPTION1_TITLE = new TextKey();

	/**
	 * Passed to the tile's notes; read only when this option's title is set.
	 */
	@KeyMeta(name = "install.mode.option1.notes", required = false)
	public TextKey OPTION1_NOTES = new TextKey();

	/**
	 * Loaded by InstallModePage at 48 by 48 pixels as the tile's image.
	 */
	@KeyMeta(name = "install.mode.option1.image", required = false)
	public ImageKey OPTION1_IMAGE = new ImageKey();

	@KeyMeta(name = "install.mode.option2.title", required = false)
	public TextKey OPTION2_TITLE = new TextKey();

	@KeyMeta(name = "install.mode.option2.notes", required = false)
	public TextKey OPTION2_NOTES = new TextKey();

	@KeyMeta(name = "install.mode.option2.image", required = false)
	public ImageKey OPTION2_IMAGE = new ImageKey();

	@KeyMeta(name = "install.mode.option3.title", required = false)
	public TextKey OPTION3_TITLE = new TextKey();

	@KeyMeta(name = "install.mode.option3.notes", required = false)
	public TextKey OPTION3_NOTES = new TextKey();

	@KeyMeta(name = "install.mode.option3.image", required = false)
	public ImageKey OPTION3_IMAGE = new ImageKey();

	@KeyMeta(name = "install.mode.option4.title", required = false)
	public TextKey OPTION4_TITLE = new TextKey();

	@KeyMeta(name = "install.mode.option4.notes", required = false)
	public TextKey OPTION4_NOTES = new TextKey();

	@KeyMeta(name = "install.mode.option4.image", required = false)
	public ImageKey OPTION4_IMAGE = new ImageKey();

	@KeyMeta(name = "install.mode.option5.title", required = false)
	public TextKey OPTION5_TITLE = new TextKey();

	@KeyMeta(name = "install.mode.option5.notes", required = false)
	public TextKey OPTION5_NOTES = new TextKey();

	@KeyMeta(name = "install.mode.option5.image", required = false)
	public ImageKey OPTION5_IMAGE = new ImageKey();

	@KeyMeta(name = "install.mode.option6.title", required = false)
	public TextKey OPTION6_TITLE = new TextKey();

	@KeyMeta(name = "install.mode.option6.notes", required = false)
	public TextKey OPTION6_NOTES = new TextKey();

	@KeyMeta(name = "install.mode.option6.image", required = false)
	public ImageKey OPTION6_IMAGE = new ImageKey();
}
