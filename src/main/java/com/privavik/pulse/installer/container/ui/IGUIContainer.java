/*
 * A window that shows content pages for the current module and hands each page's result to a
 * caller blocked in waitForModule.
 */
package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Shell;

public interface IGUIContainer {

	void showPage(IContentPage page);

	SequenceResult waitForModule();

	void updateButtons();

	void goForward();

	Shell getShell();

	void cancel();

	void setCurrentModule(Module module);
}
