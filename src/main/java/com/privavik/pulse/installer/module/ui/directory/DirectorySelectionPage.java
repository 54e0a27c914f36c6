/*
 * Offers the base directory recorded in the shared IBaseDirectoryContext as the suggested location
 * of the abstract directory page, and uses the directory keys' title for that page.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;

import java.io.File;

/** The directory page that offers the directory chosen before, if any. */
public class DirectorySelectionPage extends AbstractDirectorySelectionPage {

	public DirectorySelectionPage() {
		super(DirectorySelectionKeys.TITLE);
	}

	@Override
	protected File getSuggestedLocation() {
		return getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory();
	}
}
