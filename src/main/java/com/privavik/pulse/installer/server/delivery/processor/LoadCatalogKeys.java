/*
 * Declares the configuration keys that the catalog-loading processor reads. Each key is a constant
 * object bound by @KeyMeta to a property name. Eight keys hold text, and one holds an integer that
 * is passed as the CLI timeout.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadCatalogKeys extends ConsumedKeySet {
    /**
     * The processor calls intValue() on this value and passes it straight to executeCLI as the
     * timeout for each catalog import.
     */
    @KeyMeta(name = "load.catalog.timeout")
    public IntegerKey TIMEOUT = new IntegerKey();

    @KeyMeta(name = "load.catalog.error.during.cli")
    public TextKey ERROR_DURING_CLI = new TextKey();

    /**
     * The value is a bare file name, not a path: the processor resolves it with
     * getConfigurationFile and compares it against File.getName().
     */
    @KeyMeta(name = "load.catalog.simple.public.file.name")
    public TextKey SIMPLE_PUBLIC_CATALOG_FILE_NAME = new TextKey();

    @KeyMeta(name = "load.catalog.simple.public.file.title")
    public TextKey SIMPLE_PUBLIC_CATALOG_FILE_TITLE = new TextKey();

    @KeyMeta(name = "load.catalog.simple.public.file.description")
    public TextKey SIMPLE_PUBLIC_CATALOG_FILE_DESCRIPTION = new TextKey();

    @KeyMeta(name = "load.catalog.simple.private.file.name")
    public TextKey SIMPLE_PRIVATE_CATALOG_FILE_NAME = new TextKey();

    @KeyMeta(name = "load.catalog.simple.private.file.title")
    public TextKey SIMPLE_PRIVATE_CATALOG_FILE_TITLE = new TextKey();

    @KeyMeta(name = "load.catalog.simple.private.file.description")
    public TextKey SIMPLE_PRIVATE_CATALOG_FILE_DESCRIPTION = new TextKey();

    @KeyMeta(name = "load.catalog.progress.message")
    public TextKey PROGRESS_MESSAGE = new TextKey();
}
