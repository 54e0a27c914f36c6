/*
 * Declares four localized text keys for the server install-success step: a title, FORWARD, a
 * description and SHOW_TOC. Each is resolved through the name in its KeyMeta annotation.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ServerInstallSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "pulse.server.install.succes.title")
	final TextKey SUCCESS_TITLE = new TextKey();

	@KeyMeta(name = "pulse.server.install.succes.forward")
	final TextKey FORWARD = new TextKey();

	@KeyMeta(name = "pulse.server.install.success.description")
	final TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "pulse.server.install.show.toc")
    final TextKey SHOW_TOC = new TextKey();

}
