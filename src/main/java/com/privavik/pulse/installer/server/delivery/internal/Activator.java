/*
 * Loads SWT images from branding streams and caches them by resource name and size for the life of
 * the default display. All loading and disposal happen on the display's thread, the only place the
 * cache is touched, so it needs no lock.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import com.privavik.pulse.installer.context.NamedInputStream;

/**
 * Home of the server installers; its class loader also loads the JDBC drivers.
 */
public final class Activator {

	private static final Map<String, Image> IMAGES = new HashMap<>();

	private Activator() {
	}

	public static Image getImage(NamedInputStream stream) {
		return getImage(null, stream);
	}

	/**
	 * The image of a branding resource, scaled to size unless size is null. An image is made once
	 * per resource and size and disposed with the display. The stream is closed.
	 */
	public static Image getImage(final Point size, final NamedInputStream stream) {
		if (stream == null) {
			return null;
		}
		final Display display = Display.getDefault();
		// A one-element array carries the result out of the Runnable.
		final Image[] image = new Image[1];
		Runnable load = new Runnable() {
			public void run() {
				image[0] = load(display, size, stream);
			}
		};
		if (display.getThread() == Thread.currentThread()) {
			load.run();
		} else {
			// SWT images must be made on the display's thread; syncExec blocks until the load
			// there has finished.
			display.syncExec(load);
		}
		return image[0];
	}

	private static Image load(Display display, Point size, NamedInputStream stream) {
		// Cache key, e.g. logo.png scaled to 48 by 32 gives logo.png@48x32, and unscaled just
		// logo.png.
		String key = stream.getName() + (size == null ? "" : "@" + size.x + "x" + size.y);
		// The stream is closed on every path, even on a cache hit that never reads it; the only
		// IOException possible here comes from that close.
		try (NamedInputStream in = stream) {
			Image image = IMAGES.get(key);
			if (image == null) {
				ImageData data = new ImageData(in);
				image = new Image(display, size == null ? data : data.scaledTo(size.x, size.y));
				// An empty cache means no dispose hook is registered yet, so one hook is
				// registered each time the cache starts filling.
				if (IMAGES.isEmpty()) {
					display.disposeExec(Activator::disposeImages);
				}
				IMAGES.put(key, image);
			}
			return image;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read image " + key, e);
		}
	}

	private static void disposeImages() {
		for (Image image : IMAGES.values()) {
			image.dispose();
		}
		IMAGES.clear();
	}
}
