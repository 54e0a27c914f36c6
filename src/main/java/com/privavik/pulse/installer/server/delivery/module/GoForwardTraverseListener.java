package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

/**
 * A TraverseListener that calls IGUIContainer.goForward() if the
 * traverseEvent.detail is SWT.TRAVERSE_RETURN and the page is complete. This
 * ensures that hitting ENTER advances the installer along.
 */
public class GoForwardTraverseListener implements TraverseListener {
	private final IGUIContainer container;
	private final IContentPage page;

	public GoForwardTraverseListener(IGUIContainer container, IContentPage page) {
		this.container = container;
		this.page = page;
	}

	/**
	 * Dispatches the request to invoke IGUIContainer.goForward() on the
	 * pressing of the ENTER key.
	 */
	public void keyTraversed(TraverseEvent traverseEvent) {
		// Only the Return traversal is acted on, and the event itself is left unchanged.
		if (traverseEvent.detail == SWT.TRAVERSE_RETURN) {
			// asyncExec defers the step until the key event has finished dispatching. Completeness
			// is checked at that later time, not when the key is pressed.
			traverseEvent.widget.getDisplay().asyncExec(
					new GoForwardRunnable());
		}
	}

	protected class GoForwardRunnable implements Runnable {

		public GoForwardRunnable() {
		}

		public void run() {
			if (page.isComplete()) {
				container.goForward();
			}
		}
	}
}
