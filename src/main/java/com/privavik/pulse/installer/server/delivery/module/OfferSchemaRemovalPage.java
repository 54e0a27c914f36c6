/*
 * Shows a page with one selectable option for removing the database schema and records the user's
 * choice in ISchemaRemovalContext. createBodyContents builds the message and a selectable group
 * with a single item. A listener writes every selection change into the context, and the body
 * restores the stored choice when the page is built again. goForward reads that context: a set
 * flag makes the module jump to "remove", and otherwise the sequence moves to the next step. The
 * page is always complete, so moving on without selecting keeps whatever flag is stored.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.server.delivery.context.ISchemaRemovalContext;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OfferSchemaRemovalPage extends TitledContentPage {
    
    /**
     * Built in createBodyContents and kept as a field so that the stored choice can be applied to
     * it once the option exists.
     */
    private TransSelectableGroup group;

    public OfferSchemaRemovalPage() {
        super(OfferSchemaRemovalKeys.TITLE);
    }

    public boolean canGoBack() {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    /**
     * Always true, because leaving the single option unselected is itself a valid answer.
     */
    public boolean isComplete() {
        return true;
    }

    /**
     * The flag is read when Next is pressed, so the last selection change wins. A removal choice
     * jumps through the module to "remove"; anything else gives a plain next result.
     */
    public SequenceResult goForward() {
        ISchemaRemovalContext context = getContextProvider().getContext(ISchemaRemovalContext.class);
        if (context.shouldRemoveSchema()) {
            return getModule().createJumpResult( "remove" );
        }
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    /**
     * Vertical spacing is 2 on Mac and 8 elsewhere. The message label is stretched to full width
     * and placed above the choice group.
     */
    @Override
    protected void createBodyContents(Composite body) {
        ((GridLayout)body.getLayout()).verticalSpacing = isMac()?2:8;

        // create labels
        TransLabel message = getToolkit().createLocalizedMessageLabel(body, OfferSchemaRemovalKeys.MESSAGE);
        getToolkit().adjustForFullWidth(message);
        
        // setup selectable group
        IImagesContext images = getContextProvider().getContext(IImagesContext.class);
        // These are the same ChoicePageKeys entries that OverwriteDatabaseSchemaPage uses. The
        // three int arrays give the icon, title and notes placement inside each item.
        Image normal_background = images.get(ChoicePageKeys.BACKGROUND_NORMAL);
        Image hover_background = images.get(ChoicePageKeys.BACKGROUND_HOVER);
        Image selected_overlay = images.get(ChoicePageKeys.SELECTED_OVERLAY);
        IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
        int[] icon_placement = configuration.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
        int[] title_placement = configuration.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
        int[] notes_placement = configuration.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
        IShellBrandingContext branding = getContextProvider().getContext(IShellBrandingContext.class);
        group = new TransSelectableGroup(branding, normal_background, hover_background, selected_overlay, icon_placement, title_placement, notes_placement);
        // The listener holds the context fetched here. Each selection change stores true when
        // anything is selected and false when the selection becomes empty.
        group.addSelectionChangedListener(new SchemaRemovalSelectionListener(getContextProvider().getContext(ISchemaRemovalContext.class)));
        
        // create group
        TransSelectableComposite selectableComposite = new TransSelectableComposite("engines", group, 1, true, body);
        // Centred, with its width hinted to the toolkit's maximum contents width and an extra top
        // indent of 6 pixels.
        GridData layoutData = new GridData(SWT.CENTER,SWT.CENTER,true,true);
        layoutData.widthHint = getToolkit().getMaximumContentsWidth();
        layoutData.verticalIndent=6;
        selectableComposite.setLayoutData(layoutData);
        // The group's only option: its image is requested at 48 by 48, while its text and notes
        // come from configuration.
        TransSelectable selectable = selectableComposite.createNextSelectable("option");
        selectable.setImage(images.get(OfferSchemaRemovalKeys.IMAGE, 48, 48));
        selectable.setText(getContextProvider().getContext(IConfigurationContext.class).get(OfferSchemaRemovalKeys.TEXT));
        selectable.setNotes(getContextProvider().getContext(IConfigurationContext.class).get(OfferSchemaRemovalKeys.NOTES));
        // A page shown again, after going back, shows the choice stored earlier.
        if (getContextProvider().getContext(ISchemaRemovalContext.class).shouldRemoveSchema())
            group.setSelection(new StructuredSelection(selectable));
    }
    
    /**
     * Each selection-change event stores whether the option is now selected.
     */
    private class SchemaRemovalSelectionListener implements ISelectionChangedListener {

        /**
         * The context fetched when the body was built; this listener writes only to it.
         */
        private final ISchemaRemovalContext removalContext;

        public SchemaRemovalSelectionListener(final ISchemaRemovalContext context) {
            this.removalContext = context;
        }
        
        public void selectionChanged(SelectionChangedEvent event) {
            // With only one option, a non-empty selection means that option is chosen, so the
            // emptiness test alone decides the flag.
            removalContext.setRemoveSchema(!event.getSelection().isEmpty());
        }
        
    }
    
}
