/*
 * Declares the typed configuration keys that BuildOneinstallHeliosClassicProcessor reads while
 * building a OneInstall Helios classic installer. Each constant is bound to a configuration
 * property by its KeyMeta name, and the processor names this interface in its
 * ConfigurationConsumer annotation.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * An interface containing configuration keys used during the build of One Install
 * Helios Installers
 *
 */
public interface BuildOneinstallHeliosClassicKeys extends
        ConsumedKeySet {

    @KeyMeta(name = "build.oneinstall.helios.classic.short.name")
    TextKey SHORT_NAME = new TextKey();

    @KeyMeta(name = "build.oneinstall.helios.classic.public.version")
    TextKey PUBLIC_VERSION = new TextKey();

    /**
     * It is integer-typed because the processor passes this key itself, not its value, out through
     * getTimeOut.
     */
    @KeyMeta(name = "build.oneinstall.helios.classic.timeout")
    IntegerKey TIME_OUT = new IntegerKey();

    @KeyMeta(name = "build.oneinstall.helios.classic.file.name")
    TextKey FILE_NAME = new TextKey();

    @KeyMeta(name = "build.oneinstall.helios.classic.file.title")
    TextKey FILE_TITLE = new TextKey();

    @KeyMeta(name = "build.oneinstall.helios.classic.file.description")
    TextKey FILE_DESCRIPTION = new TextKey();

    @KeyMeta(name = "build.oneinstall.helios.classic.progress.message")
    TextKey PROGRESS_MESSAGE = new TextKey();

}
