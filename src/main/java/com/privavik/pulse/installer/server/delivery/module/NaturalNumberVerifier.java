/*
 * Vetoes a whole edit at its first non-digit, so pasting "12a" inserts nothing; an empty text, as
 * sent for a deletion, skips the loop.
 */
package com.privavik.pulse.installer.server.delivery.module;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only the ASCII digits 0-9 into a text field. Deletions always pass.
 */
public class NaturalNumberVerifier implements VerifyListener {

	public void verifyText(VerifyEvent e) {
		for (int i = 0; i < e.text.length(); i++) {
			char c = e.text.charAt(i);
			if (c < '0' || c > '9') {
				e.doit = false;
				return;
			}
		}
	}
}
