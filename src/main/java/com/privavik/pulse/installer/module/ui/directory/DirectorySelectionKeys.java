/*
 * Declares the configuration keys the installation-directory page reads: texts for its title,
 * prompt, field label and browse dialogs, error and warning texts for the checks on the chosen
 * location, and two boolean switches. Each constant is its own key instance, tied by its KeyMeta
 * annotation to a dotted configuration name. As interface fields they are implicitly public,
 * static and final, so all code shares the same instances.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/** Texts and checks of the installation directory page. */
public interface DirectorySelectionKeys extends ConsumedKeySet {

	@KeyMeta(name = "directory.selection.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "directory.selection.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "directory.selection.directory")
	public TextKey DIRECTORY = new TextKey();

	@KeyMeta(name = "directory.selection.browse")
	public TextKey BROWSE = new TextKey();

	@KeyMeta(name = "directory.selection.browse.message")
	public TextKey BROWSE_MESSAGE = new TextKey();

	/**
	 * Together with the dots-warning switch at the end, this is one of only two keys here declared
	 * with required set to false. All the others keep the annotation's default.
	 */
	@KeyMeta(name = "directory.selection.storage.browse.message", required = false)
	public TextKey STORAGE_BROWSE_MESSAGE = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.missing")
	public TextKey ERROR_LOCATION_MISSING = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.root")
	public TextKey ERROR_LOCATION_ROOT = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.is.file")
	public TextKey ERROR_LOCATION_IS_FILE = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.not.absolute")
	public TextKey ERROR_LOCATION_NOT_ABSOLUTE = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.not.valid")
	public TextKey ERROR_LOCATION_NOT_VALID = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.invalid.characters")
	public TextKey ERROR_LOCATION_INVALID_CHARACTERS = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.contains.i18n.chars")
	public TextKey ERROR_LOCATION_CONTAINS_I18N_CHARS = new TextKey();

	@KeyMeta(name = "directory.selection.error.location.chars.not.valid")
	public TextKey ERROR_LOCATION_CHARS_NOT_VALID = new TextKey();

	@KeyMeta(name = "directory.selection.warning.location.not.empty")
	public TextKey WARNING_LOCATION_NOT_EMPTY = new TextKey();

	@KeyMeta(name = "directory.selection.warning.location.contains.dots")
	public TextKey WARNING_LOCATION_CONTAINS_DOTS = new TextKey();

	/**
	 * This is the first of the two BooleanKey constants. Unlike the TextKey constants above, it
	 * holds a flag rather than a text.
	 */
	@KeyMeta(name = "directory.selection.i18n.location.fatal.error")
	public BooleanKey I18N_LOCATION_FATAL_ERROR = new BooleanKey();

	@KeyMeta(name = "directory.selection.warning.location.contains.dots.enabled", required = false)
	public BooleanKey WARNING_LOCATION_CONTAINS_DOTS_ENABLED = new BooleanKey();
}
