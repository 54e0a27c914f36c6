/*
 * Supplies dialog styling for the server installer, mostly read from the configuration context
 * given to the constructor: images, button bar sizes, colours, button labels and alert icons.
 * Colours are stored as "red,green,blue" text and parsed on each call, falling back to a fixed
 * colour when the text does not have exactly three parts. Images are loaded through Activator from
 * configured keys, while the background, checkbox and radio images are not supplied and come back
 * null. The same object serves as both the dialog branding and its parent branding.
 */
package com.privavik.pulse.installer.server.delivery.common;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.server.delivery.internal.Activator;
import com.privavik.pulse.installer.server.delivery.module.ConfigurePulseServerKeys;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

/**
 * A branding provider for dialogs
 */
public class ServerDialogBrandingProvider implements ITransDialogBrandingProvider, ITransBrandingProvider {

    private IConfigurationContext configuration;

    public ServerDialogBrandingProvider( IConfigurationContext configuration ) {
        this.configuration = configuration;
    }

    /**
     * The class implements both branding interfaces, so it is its own parent.
     */
    public ITransBrandingProvider getParentBranding() {
        return this;
    }

    public Image getBackgroundImage() {
        return null;
    }

    public Image getButtonBarBackgroundImage() {
        return Activator.getImage( configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_BUTTON_BAR ) );
    }

    public Image getCheckboxImage(boolean selected, boolean enabled) {
        return null;
    }

    public int getButtonBarPlacementHeight() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_BUTTON_PLACEMENT_HEIGHT );
    }

    public int getButtonBarTopMargin() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_BUTTON_TOP_MARGIN );
    }

    public RGB getButtonBarBackground() {
        String s = configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_BUTTON_BAR_BACKGROUND_COLOR );
        // For example "58,125,173" splits into three parts and gives RGB(58,125,173), while
        // "58,125" gives two parts and takes the default below. A part with spaces or non-digits
        // makes Integer.parseInt throw NumberFormatException, which is not caught here.
        String[] values = s.split( "," );
        RGB background;
        if( values.length != 3 ) {
            Logger.getLogger( getClass().getName() ).log( Level.WARNING, "server.installer.button.background.color must be specified as <red>,<green>,<blue> but is specified as " + s );
            background = new RGB( 58, 125, 173 );
        } else {
            background = new RGB( Integer.parseInt( values[0] ), Integer.parseInt( values[1] ), Integer.parseInt( values[2] ) );
        }
        return background;
    }

    public RGB getContentsBackground() {
        String s = configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_CONTENTS_BACKGROUND_COLOR );
        // Parsed the same way as the button bar colour, with its own warning text and default.
        String[] values = s.split( "," );
        RGB background;
        if( values.length != 3 ) {
            Logger.getLogger( getClass().getName() ).log( Level.WARNING, "server.installer.button.background.dialog.contents.background.color must be specified as <red>,<green>,<blue> but is specified as " + s );
            background = new RGB( 240, 245, 252 );
        } else {
            background = new RGB( Integer.parseInt( values[0] ), Integer.parseInt( values[1] ), Integer.parseInt( values[2] ) );
        }
        return background;
    }


    /**
     * A fixed indent, not read from configuration.
     */
    public int getCommonIndent() {
        return 10;
    }

    public Image getMessageDialogImage(int code) {
        // Stays null for MessageDialog.NONE and for any code not listed, so no image is returned
        // for those.
        ImageKey imgKey = null;
        switch( code ) {
            case MessageDialog.ERROR:
                imgKey = ConfigurePulseServerKeys.ALERT_ERROR_IMAGE_48;
                break;
            // CONFIRM, QUESTION and QUESTION_WITH_CANCEL all share the question image.
            case MessageDialog.CONFIRM:
                imgKey = ConfigurePulseServerKeys.ALERT_QUESTION_IMAGE_48;
                break;
            case MessageDialog.QUESTION:
                imgKey = ConfigurePulseServerKeys.ALERT_QUESTION_IMAGE_48;
                break;
            case MessageDialog.INFORMATION:
                imgKey = ConfigurePulseServerKeys.ALERT_INFO_IMAGE_48;
                break;
            case MessageDialog.QUESTION_WITH_CANCEL:
                imgKey = ConfigurePulseServerKeys.ALERT_QUESTION_IMAGE_48;
                break;
            case MessageDialog.WARNING:
                imgKey = ConfigurePulseServerKeys.ALERT_WARNING_IMAGE_48;
                break;
            case MessageDialog.NONE:
                break;
        }
        if( imgKey != null ) {
            // The configured image is loaded through Activator at a 48 by 48 size.
            return Activator.getImage( new Point( 48, 48 ), configuration.get( imgKey ) );
        }
        return null;
    }

    public Image getRadioButtonImage(boolean selected, boolean enabled) {
        return null;
    }

    public int getMinimumButtonWidth() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_BUTTON_MINIMUM_WIDTH );
    }

    public String getCancelButtonLabel() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_CANCEL_LABEL );
    }

    public String getOKButtonLabel() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_OK_LABEL );
    }

    public String getNoButtonLabel() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_NO_LABEL );
    }

    public String getYesButtonLabel() {
        return configuration.get( ConfigurePulseServerKeys.COMMON_DIALOG_YES_LABEL );
    }
}
