/*
 * Declares the configuration keys read by PrepopulateUpdateSiteMetaCacheProcessor. Each of the six
 * ImageKey entries yields a gzip-compressed stream of serialized cache entries for one set of
 * update sites, and the two TextKey entries hold the messages shown for read failures and for
 * database failures.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepopulateUpdateSiteMetaCacheKeys extends
  ConsumedKeySet {

    /**
     * Each cache key is passed unchanged to loadCache, whose config.get result is wrapped in a
     * GZIPInputStream.
     */
    @KeyMeta(name="update.site.meta.cache.eclipse.34")
    public ImageKey ECLIPSE_34_CACHE = new ImageKey();
    
    @KeyMeta(name="update.site.meta.cache.eclipse.35")
    public ImageKey ECLIPSE_35_CACHE = new ImageKey();
    
    @KeyMeta(name="update.site.meta.cache.eclipse.36")
    public ImageKey ECLIPSE_36_CACHE = new ImageKey();
    
    @KeyMeta(name="update.site.meta.cache.ganymede")
    public ImageKey GANYMEDE_CACHE = new ImageKey();

    @KeyMeta(name="update.site.meta.cache.galileo")
    public ImageKey GALILEO_CACHE = new ImageKey();

    @KeyMeta(name="update.site.meta.cache.helios")
    public ImageKey HELIOS_CACHE = new ImageKey();
    
    /**
     * describeError uses this text for any failure whose exception is an IOException, and
     * ERROR_DATABASE for an SQLException.
     */
    @KeyMeta(name="update.site.meta.cache.error.deserializing")
    public TextKey ERROR_DESERIALIZING = new TextKey();

    @KeyMeta(name="update.site.meta.cache.error.database")
    public TextKey ERROR_DATABASE = new TextKey();
}
