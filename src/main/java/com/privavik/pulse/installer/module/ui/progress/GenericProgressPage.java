/*
 * Adds nothing to the abstract progress page except making it instantiable. AbstractProgressModule
 * creates one by default from its three text keys.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.TextKey;

/** The progress page of work that runs inside the installer process. */
public class GenericProgressPage extends AbstractProgressPage {

	public GenericProgressPage(TextKey title, TextKey subtitle, TextKey description) {
		super(title, subtitle, description);
	}
}
