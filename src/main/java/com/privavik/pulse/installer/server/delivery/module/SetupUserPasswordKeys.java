/*
 * Declares the localized text and image keys that the user password setup page reads through the
 * configuration context. Each constant is tied to its resource name by its KeyMeta annotation.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SetupUserPasswordKeys extends ConsumedKeySet
{
    @KeyMeta( name = "setup.user.password.title" )
    static final TextKey TITLE = new TextKey();

    @KeyMeta( name = "setup.user.password.description" )
    static final TextKey DESCRIPTION = new TextKey();

    @KeyMeta( name = "setup.user.password.label" )
    static final TextKey PASSWORD_LABEL = new TextKey();

    @KeyMeta( name = "setup.user.password.confirm.label" )
    static final TextKey CONFIRM_LABEL = new TextKey();

    /**
     * Shown by validatePassword when the password field is empty.
     */
    @KeyMeta( name = "setup.user.password.required.error.message" )
    static final TextKey ERROR_PASSWORD_REQUIRED = new TextKey();

    /**
     * Shown by validateConfirm when a password of at least four characters differs from the
     * confirm field.
     */
    @KeyMeta( name = "setup.user.confirm.password.match.error" )
    static final TextKey ERROR_CONFIRM_PASSWORD = new TextKey();

    @KeyMeta( name = "setup.user.password.wrong.password.message" )
    static final TextKey ERROR_WRONG_PASSWORD = new TextKey();

    @KeyMeta( name = "setup.user.username.required.error" )
    static final TextKey ERROR_USERNAME_REQUIRED = new TextKey();

    /**
     * Shown by validatePassword when a non-empty password has fewer than four characters.
     */
    @KeyMeta( name = "setup.user.password.too.short.message" )
    static final TextKey TOO_SHORT_PASSWORD_ERROR = new TextKey();

    /**
     * Icon placed at the left of the error box that the page shows for a pending unexpected error
     * description.
     */
    @KeyMeta( name = "setup.user.password.wrong.error.image" )
    static final ImageKey ERROR_IMAGE_WRONG_PASSWORD = new ImageKey();
}
