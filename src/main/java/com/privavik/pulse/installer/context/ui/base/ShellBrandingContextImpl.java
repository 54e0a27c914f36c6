/*
 * Branding context whose background is the shell.background image from the images context, so it
 * is null when no background is configured; validate always reports OK.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * Branding of the installer window.
 */
public class ShellBrandingContextImpl extends TypedContext implements IShellBrandingContext {


	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public Image getBackgroundImage() {
		return provider.getContext(IImagesContext.class).get(ShellBrandingKeys.BACKGROUND);
	}
}
