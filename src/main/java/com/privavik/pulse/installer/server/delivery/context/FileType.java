/*
 * The kinds of content file carried by each HtmlContentFile.
 */
package com.privavik.pulse.installer.server.delivery.context;

public enum FileType {
	UPDATE_SITE, INSTALLER, CONFIGURATION
}
