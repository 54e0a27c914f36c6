/*
 * Builds and runs the last page of the server install, which reports success and lets the user
 * move on. createBodyContents stacks a description, an image, a bold message and an optional
 * checkbox in the parent grid. Toggling the checkbox updates shouldDisplayTOC, which
 * shouldDisplayQuickStart later returns. Back and cancel are reported as unavailable, the page
 * counts as complete from the start, and goForward returns a NEXT result.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.InstallSuccessKeys;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ServerInstallSuccessPage extends TitledContentPage
{
    /**
     * Starts true to match the checkbox, which is checked when created; if the toolkit returns no
     * checkbox the field keeps this value.
     */
    protected boolean shouldDisplayTOC = true;

    public ServerInstallSuccessPage()
    {
        super( ServerInstallSuccessKeys.SUCCESS_TITLE );
    }

    public boolean canGoBack()
    {
        return false;
    }

    public boolean canCancel()
    {
        return false;
    }

    /**
     * Unconditional, since nothing on this page has to be filled in before moving on.
     */
    public boolean isComplete()
    {
        return true;
    }

    public SequenceResult goForward()
    {
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward()
    {
        return SequenceResult.createBack();
    }

    /**
     * The forward button label is read from the configuration context under the FORWARD key.
     */
    public String getForwardText()
    {
        return getContextProvider().getContext( IConfigurationContext.class ).get(
                ServerInstallSuccessKeys.FORWARD );
    }

    /**
     * Expects parent to already use a GridLayout; any other layout makes this cast throw
     * ClassCastException.
     */
    public void createBodyContents( Composite parent )
    {
        ( (GridLayout) parent.getLayout() ).verticalSpacing = 8;

        // description: add the description and format it
        TransLabel descriptionLabel = getToolkit().createLocalizedMessageLabel(
                parent, ServerInstallSuccessKeys.DESCRIPTION );
        // The description label can be null; its layout is then skipped and the rest of the page
        // is still built.
        if ( descriptionLabel != null )
        {
            GridData descriptionData = new GridData( SWT.FILL, SWT.TOP, true, false );
            descriptionLabel.setLayoutData( descriptionData );
            getToolkit().adjustForFullWidth( descriptionLabel );
        }

        // image: add the image and format it
        TransLabel imageLabel = getToolkit().createLocalizedImageLabel(
                parent, InstallSuccessKeys.IMAGE );
        // This cell takes the spare vertical space and sits at its bottom, which places the image
        // just above the message.
        GridData imageData = new GridData( SWT.CENTER, SWT.BOTTOM, true, true );
        imageLabel.setLayoutData( imageData );
        getToolkit().adjustForFullWidth( imageLabel );

        // message: add the message and give it a bold font
        TransLabel messageLabel = getToolkit().createLocalizedMessageLabel(
                parent, InstallSuccessKeys.MESSAGE );
        GridData messageData = new GridData( SWT.CENTER, SWT.CENTER, true, false );
        messageLabel.setLayoutData( messageData );
        messageLabel.setDropEffect( true );
        // Derives a bold font from the first entry of the label's current font data, keeping that
        // entry's name and height.
        FontData[] fontData = messageLabel.getFont().getFontData();
        final Font boldFont = new Font( messageLabel.getDisplay(), fontData[ 0 ]
                .getName(), fontData[ 0 ].getHeight(), SWT.BOLD );
        messageLabel.setFont( boldFont );
        // The bold font was created here, so the label's dispose listener releases it; without
        // this the native SWT font handle would never be freed.
        messageLabel.addDisposeListener( e -> boldFont.dispose() );
        getToolkit().adjustForFullWidth( messageLabel );

        // The checkbox is optional, so the toolkit may return null for it.
        final TransCheckbox button = getToolkit().createLocalizedCheckbox(
                "showtoc", parent, ServerInstallSuccessKeys.SHOW_TOC );
        if ( button != null )
        {
            // the checkbox is optional. Add a selectionListener if it exists.
            GridData data = new GridData( SWT.CENTER, SWT.TOP, true, true );
            // smaller indent on Mac OS X
            if (!Platform.getOS().equals(Platform.OS_MACOSX))
            {
                data.verticalIndent = 8;
            }
            else
            {
                data.verticalIndent = 4;
            }
            button.setLayoutData( data );
            // Checked at creation so that the box and the initial true value of shouldDisplayTOC
            // agree before any click.
            button.setSelection( true );
            button.addSelectionListener( new SelectionAdapter()
            {
                /*
                 * (non-Javadoc)
                 * 
                 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
                 */
                public void widgetSelected( SelectionEvent evt )
                {
                    // Keeps the field in step with every toggle of the box.
                    shouldDisplayTOC = button.getSelection();
                }
            } );
        }
        else
        {
            // With no checkbox, the message moves to the top of its cell and takes the spare
            // vertical space that the checkbox cell would otherwise have claimed.
            messageData.verticalAlignment = SWT.TOP;
            messageData.grabExcessVerticalSpace = true;
        }
    }

    /**
     * Returns the last checkbox state, or true if the box was never created or never clicked.
     */
    public boolean shouldDisplayQuickStart()
    {
        return shouldDisplayTOC;
    }
}
