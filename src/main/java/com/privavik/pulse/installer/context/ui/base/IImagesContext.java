/*
 * Typed context that returns SWT images by key, either at their natural size or at a requested
 * width and height.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.swt.graphics.Image;

public interface IImagesContext extends ITypedContext {

	Image get(ImageKey key);

	Image get(ImageKey key, int width, int height);
}
