/*
 * Supplies the background image that Trans widgets draw behind their content; TransComposite
 * treats null as no image.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

public interface ITransBrandingProvider {

	Image getBackgroundImage();
}
