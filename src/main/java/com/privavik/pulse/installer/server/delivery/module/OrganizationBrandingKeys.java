/*
 * Declares the configuration keys read by the organization branding page: the page title and
 * message, the labels for the organization name and directory name fields, and one invalid message
 * shared by both fields when either is left blank.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OrganizationBrandingKeys extends ConsumedKeySet {

	@KeyMeta(name = "pulse.server.organization.branding.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "pulse.server.organization.branding.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "pulse.server.organization.branding.name.label")
	TextKey NAME_LABEL = new TextKey();

	@KeyMeta(name = "pulse.server.organization.branding.invalid.message")
	TextKey INVALID_MESSAGE = new TextKey();
	
	@KeyMeta(name = "pulse.server.organization.branding.directory.name.label")
	TextKey DIRECTORY_NAME_LABEL = new TextKey();
}
