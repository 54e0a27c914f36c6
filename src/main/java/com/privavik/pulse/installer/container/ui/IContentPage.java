/*
 * A page shown by an IGUIContainer. bind comes before createControl, the query methods set the
 * Back, Next and Cancel buttons, and goForward or goBackward give the result that leaves the page.
 */
package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IContentPage {

	boolean isComplete();

	boolean canGoBack();

	SequenceResult goForward();

	SequenceResult goBackward();

	boolean canCancel();

	String getForwardText();

	void bind(IGUIContainer container, Module module, PageToolkit toolkit);

	Control createControl(Composite parent);
}
