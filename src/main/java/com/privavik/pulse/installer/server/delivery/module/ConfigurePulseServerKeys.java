/*
 * Declares the configuration keys for the server configuration step, each typed and named through
 * KeyMeta. The first group covers host name and port errors, a warning for a host name that is not
 * fully qualified, field labels, the default port, the option to optimize updates, and page text.
 * The second group covers shared dialog layout values, button labels and alert images.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigurePulseServerKeys extends ConsumedKeySet {

    @KeyMeta (name="configure.pulse.server.error.host.name.required")
    public static final TextKey ERROR_HOST_NAME_REQUIRED = new TextKey();

    /**
     * The non-FQDN warning has a title and two message variants; the second one adds wording about
     * an IP address.
     */
    @KeyMeta (name="configure.pulse.server.warning.host.name.non.fqdn.message")
    public static final TextKey WARNING_HOST_NAME_FQDN_MESSAGE = new TextKey();

    @KeyMeta (name="configure.pulse.server.warning.host.name.non.fqdn.vs.ip.message")
    public static final TextKey WARNING_HOST_NAME_FQDN_VS_IP_MESSAGE = new TextKey();

    @KeyMeta (name="configure.pulse.server.warning.host.name.non.fqdn.title")
    public static final TextKey WARNING_HOST_NAME_FQDN_TITLE = new TextKey();

    /**
     * Port errors separate a missing port from one that is out of range.
     */
    @KeyMeta (name="configure.pulse.server.error.port.out.of.range")
    public static final TextKey ERROR_PORT_OUT_OF_RANGE = new TextKey();

    @KeyMeta (name="configure.pulse.server.error.port.required")
    public static final TextKey ERROR_PORT_REQUIRED = new TextKey();

    @KeyMeta (name="configure.pulse.server.identification.message")
    public static final TextKey SERVER_IDENTIFICATION_MESSAGE = new TextKey();

    /**
     * Default server port, read as a number because it is an IntegerKey.
     */
    @KeyMeta (name="configure.pulse.server.default.port")
    public static final IntegerKey DEFAULT_PORT = new IntegerKey();

    @KeyMeta (name="configure.pulse.server.host.name.label")
    public static final TextKey HOST_NAME_LABEL = new TextKey();

    @KeyMeta (name="configure.pulse.server.port.label")
    public static final TextKey PORT_LABEL = new TextKey();

    /**
     * Label for the option to optimize updates, paired with its explanatory message below.
     */
    @KeyMeta (name="configure.pulse.server.optimize.updates.label")
    public static final TextKey OPTIMIZE_UPDATES = new TextKey();

    @KeyMeta (name ="configure.pulse.server.optimize.message")
    public static final TextKey OPTIMIZE_MESSAGE = new TextKey();

    @KeyMeta (name ="configure.pulse.server.title")
    public static final TextKey TITLE = new TextKey();

    @KeyMeta (name ="configure.pulse.server.message")
    public static final TextKey MESSAGE = new TextKey();

    //UI keys

    @KeyMeta (name = "server.installer.common.dialog.button.bar.image")
    public static final ImageKey COMMON_DIALOG_BUTTON_BAR = new ImageKey();

    /**
     * Height and top margin of the dialog button bar are IntegerKeys; the two colors below are
     * TextKeys.
     */
    @KeyMeta (name = "server.installer.common.dialog.button.bar.placement.height")
    public static final IntegerKey COMMON_DIALOG_BUTTON_PLACEMENT_HEIGHT = new IntegerKey();

    @KeyMeta (name = "server.installer.common.dialog.button.bar.top.margin")
    public static final IntegerKey COMMON_DIALOG_BUTTON_TOP_MARGIN = new IntegerKey();

    @KeyMeta (name = "server.installer.common.dialog.button.bar.background.color")
    public static final TextKey COMMON_DIALOG_BUTTON_BAR_BACKGROUND_COLOR = new TextKey();

    @KeyMeta (name = "server.installer.common.dialog.contents.background.color")
    public static final TextKey COMMON_DIALOG_CONTENTS_BACKGROUND_COLOR = new TextKey();

    /**
     * Smallest width a dialog button may take, read as a number.
     */
    @KeyMeta (name = "server.installer.common.dialog.button.minimum.width")
    public static final IntegerKey COMMON_DIALOG_BUTTON_MINIMUM_WIDTH = new IntegerKey();

    /**
     * Button labels for dialogs: OK, Cancel, Yes and No.
     */
    @KeyMeta (name = "server.installer.common.dialog.ok.label")
    public static final TextKey COMMON_DIALOG_OK_LABEL = new TextKey();

    @KeyMeta (name = "server.installer.common.dialog.cancel.label")
    public static final TextKey COMMON_DIALOG_CANCEL_LABEL = new TextKey();

    @KeyMeta (name = "server.installer.common.dialog.yes.label")
    public static final TextKey COMMON_DIALOG_YES_LABEL = new TextKey();

    @KeyMeta (name = "server.installer.common.dialog.no.label")
    public static final TextKey COMMON_DIALOG_NO_LABEL = new TextKey();

    /**
     * Alert images whose key names end in 48: info, question, error and warning.
     */
    @KeyMeta (name = "alert.info.image48")
    public static final ImageKey ALERT_INFO_IMAGE_48 = new ImageKey();

    @KeyMeta (name = "alert.question.image48")
    public static final ImageKey ALERT_QUESTION_IMAGE_48 = new ImageKey();

    @KeyMeta (name = "alert.error.image48")
    public static final ImageKey ALERT_ERROR_IMAGE_48 = new ImageKey();

    @KeyMeta (name = "alert.warning.image48")
    public static final ImageKey ALERT_WARNING_IMAGE_48 = new ImageKey();

    /**
     * Alert images whose key names end in 16; this set has a working image and no question image.
     */
    @KeyMeta (name = "alert.info.image16")
    public static final ImageKey ALERT_INFO_IMAGE_16 = new ImageKey();

    @KeyMeta (name = "alert.error.image16")
    public static final ImageKey ALERT_ERROR_IMAGE_16 = new ImageKey();

    @KeyMeta (name = "alert.warning.image16")
    public static final ImageKey ALERT_WARNING_IMAGE_16 = new ImageKey();

    @KeyMeta (name = "alert.working.image16")
    public static final ImageKey ALERT_WORKING_IMAGE_16 = new ImageKey();

}
