package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

public interface ITransBrandingProvider {

	Image getBackgroundImage();

	Image getCheckboxImage(boolean selected, boolean enabled);

	Image getRadioButtonImage(boolean selected, boolean enabled);
}
