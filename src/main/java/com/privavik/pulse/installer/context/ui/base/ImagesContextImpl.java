/*
 * get builds a list of key, width and height, returns any cached entry, and otherwise loads the
 * image through the configuration context and caches the result, null included. The first
 * successful load registers disposeAll with the display. disposeAll disposes every cached image,
 * clears the cache and resets the flag, so a later load registers it again.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the configured images once per key and size and keeps them until the display goes away.
 * A key without a readable image gives null.
 */
public class ImagesContextImpl extends TypedContext implements IImagesContext {

	/**
	 * A List works as a map key because List equality and hashing go by elements, so (KEY, -1, -1)
	 * and (KEY, 64, 64) are separate entries.
	 */
	private final Map<List<Object>, Image> cache = new HashMap<List<Object>, Image>();
	/**
	 * True while disposeAll is registered with a display, so the hook is added only once.
	 */
	private boolean disposeHooked;

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public Image get(ImageKey key) {
		// -1 for both sizes means natural size, because load scales only when both sizes are
		// positive.
		return get(key, -1, -1);
	}

	public synchronized Image get(ImageKey key, int width, int height) {
		if (key == null) {
			return null;
		}
		List<Object> id = Arrays.<Object>asList(key, width, height);
		// Uses containsKey rather than a null check, so a cached null for a missing image is
		// returned without loading again.
		if (cache.containsKey(id)) {
			return cache.get(id);
		}
		Image image = load(key, width, height);
		cache.put(id, image);
		return image;
	}

	private Image load(ImageKey key, int width, int height) {
		// Prefers the calling thread's display and falls back to the default display when called
		// off the UI thread.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		try (NamedInputStream in = provider.getContext(IConfigurationContext.class).get(key)) {
			if (in == null) {
				return null;
			}
			// Only the first image that the loader returns is used.
			ImageData data = new ImageLoader().load(in)[0];
			// Scales only when both sizes are positive and differ: a 32x32 image requested at
			// 64x64 is scaled, but one requested at 64x0 is not.
			if (width > 0 && height > 0 && (data.width != width || data.height != height)) {
				data = data.scaledTo(width, height);
			}
			if (!disposeHooked) {
				disposeHooked = true;
				display.disposeExec(this::disposeAll);
			}
			return new Image(display, data);
		} catch (Exception e) {
			// Any failure is logged and then cached as null, just like a missing image.
			InstallLog.install().log(Level.WARNING, "Image not available", e);
			return null;
		}
	}

	private synchronized void disposeAll() {
		for (Image image : cache.values()) {
			if (image != null) {
				image.dispose();
			}
		}
		cache.clear();
		disposeHooked = false;
	}
}
