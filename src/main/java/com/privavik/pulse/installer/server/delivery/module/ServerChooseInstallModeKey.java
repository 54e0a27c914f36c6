/*
 * Declares the localized text keys for the install-mode page. These are its title and message,
 * then two option groups, each with a bold heading and two radio labels. One group chooses between
 * a service and an end-user install, the other between an embedded and an external database.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ServerChooseInstallModeKey extends ConsumedKeySet {

    @KeyMeta(name = "server.choose.install.mode.title")
    final TextKey TITLE = new TextKey();

    @KeyMeta(name = "server.choose.install.mode.message")
    final TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "server.choose.install.mode.service.heading")
    final TextKey SERVICE_HEADING = new TextKey();

    /**
     * When a service install is unavailable, the page replaces this label's text on the radio with
     * the reason string.
     */
    @KeyMeta(name = "server.choose.install.mode.service.option.as.service")
    final TextKey SERVICE_OPTION_AS_SERVICE = new TextKey();

    @KeyMeta(name = "server.choose.install.mode.service.option.as.enduser")
    final TextKey SERVICE_OPTION_AS_ENDUSER = new TextKey();

    @KeyMeta(name = "server.choose.install.mode.database.heading")
    final TextKey DATABASE_HEADING = new TextKey();

    @KeyMeta(name = "server.choose.install.mode.database.option.embedded")
    final TextKey DATABASE_OPTION_EMBEDDED = new TextKey();

    @KeyMeta(name = "server.choose.install.mode.database.option.external")
    final TextKey DATABASE_OPTION_EXTERNAL = new TextKey();
}
