/*
 * Declares the localized label key for the data-directory field; the KeyMeta name ties the
 * constant to its configuration text entry.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliverySelectDirectoriesKeys extends ConsumedKeySet {

    @KeyMeta(name = "delivery.center.data.directory.label")
    public static final TextKey DATA_DIR_LABEL = new TextKey();
}
