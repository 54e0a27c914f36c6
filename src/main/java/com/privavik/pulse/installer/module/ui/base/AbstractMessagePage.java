/*
 * Subclasses only choose the title and message keys. The message label spans the page width,
 * isComplete never blocks moving on, and goForward always answers NEXT.
 */
package com.privavik.pulse.installer.module.ui.base;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Composite;

/** A page that only shows a configured message and moves on. */
public abstract class AbstractMessagePage extends TitledContentPage {

	private final TextKey message;

	protected AbstractMessagePage(TextKey title, TextKey message) {
		super(title);
		this.message = message;
	}

	@Override
	protected void createBodyContents(Composite body) {
		getToolkit().adjustForFullWidth(getToolkit().createLocalizedMessageLabel(body, message));
	}

	public boolean isComplete() {
		return true;
	}

	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}
}
