/*
 * Declares the typed configuration keys for building OneInstall Galileo classic installers. Each
 * constant is tied to a configuration property by its KeyMeta name, and extending ConsumedKeySet
 * lets a processor name this interface in its ConfigurationConsumer annotation and read values
 * through the configuration context.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * An interface containing configuration keys used during the build of One Install
 * Galileo Installers
 *
 */
public interface BuildOneinstallGalileoClassicKeys extends
        ConsumedKeySet {

    @KeyMeta(name = "build.oneinstall.galileo.classic.short.name")
    TextKey SHORT_NAME = new TextKey();

    @KeyMeta(name = "build.oneinstall.galileo.classic.public.version")
    TextKey PUBLIC_VERSION = new TextKey();

    /**
     * This is the only integer-typed key here; the other six are text keys.
     */
    @KeyMeta(name = "build.oneinstall.galileo.classic.timeout")
    IntegerKey TIME_OUT = new IntegerKey();

    @KeyMeta(name = "build.oneinstall.galileo.classic.file.name")
    TextKey FILE_NAME = new TextKey();

    @KeyMeta(name = "build.oneinstall.galileo.classic.file.title")
    TextKey FILE_TITLE = new TextKey();

    @KeyMeta(name = "build.oneinstall.galileo.classic.file.description")
    TextKey FILE_DESCRIPTION = new TextKey();

    @KeyMeta(name = "build.oninstall.galileo.classic.progress.message")
    TextKey PROGRESS_MESSAGE = new TextKey();

}
