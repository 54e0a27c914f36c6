/*
 * Declares the localized username label key used by the admin credentials page; KeyMeta binds it
 * to its configuration text entry.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryServerAdminCredentialsKeys extends ConsumedKeySet {
    
    @KeyMeta(name = "delivery.server.admin.credentials.username.label")
    public static final TextKey USER_NAME_LABEL = new TextKey();

}
