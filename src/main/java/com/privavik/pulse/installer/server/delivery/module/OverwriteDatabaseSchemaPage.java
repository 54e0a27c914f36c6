/*
 * Asks whether to overwrite an existing database schema or keep it, offering two selectable
 * options whose attached Boolean data records the answer. A selection listener copies that Boolean
 * into overwriteSchema and refreshes the container's buttons. isComplete is true only once an
 * option has been picked. Going forward with overwrite returns to the parent sequence carrying
 * CheckDatabaseSchemaProcessor.FLAG_OVERWRITE, while keep cancels the container. Going back
 * returns to the parent with no flag.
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
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaProcessor;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OverwriteDatabaseSchemaPage extends TitledContentPage {
    
    /**
     * Kept as a field so that the listener can read the current selection from it.
     */
    private TransSelectableGroup group;

    /**
     * Null means no option has been chosen yet; TRUE means overwrite and FALSE means keep. Nothing
     * is preselected, so isComplete stays false until the first click sets this.
     */
    private Boolean overwriteSchema = null;

    public OverwriteDatabaseSchemaPage() {
        super(OverwriteDatabaseSchemaKeys.TITLE);
    }

    /**
     * Always true; going back leaves through a jump to the parent sequence rather than to an
     * earlier step.
     */
    public boolean canGoBack() {
        return true;
    }

    public boolean isComplete() {
        if (overwriteSchema != null) {
            return true;
        }
        return false;
    }

    /**
     * Unboxes overwriteSchema, so it relies on a choice having been made, which is the condition
     * isComplete reports. Keep calls cancel on the container and returns null instead of a result;
     * overwrite jumps to RETURN_TO_PARENT with FLAG_OVERWRITE.
     */
    public SequenceResult goForward() {
        if (!overwriteSchema) {
            getContainer().cancel();
            return null;
        }
        return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT, CheckDatabaseSchemaProcessor.FLAG_OVERWRITE);
    }

    /**
     * The same parent jump that overwrite uses, but it carries no overwrite flag.
     */
    public SequenceResult goBackward() {
        return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
    }

    @Override
    protected void createBodyContents(Composite body) {
        ((GridLayout)body.getLayout()).verticalSpacing = isMac()?2:8;

        // create labels
        TransLabel message = getToolkit().createLocalizedMessageLabel(body, OverwriteDatabaseSchemaKeys.MESSAGE);
        getToolkit().adjustForFullWidth(message);

        // setup selectable group
        IImagesContext images = getContextProvider().getContext(IImagesContext.class);
        Image normal_background = images.get(ChoicePageKeys.BACKGROUND_NORMAL);
        Image hover_background = images.get(ChoicePageKeys.BACKGROUND_HOVER);
        Image selected_overlay = images.get(ChoicePageKeys.SELECTED_OVERLAY);
        IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
        int[] icon_placement = configuration.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
        int[] title_placement = configuration.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
        int[] notes_placement = configuration.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
        IShellBrandingContext branding = getContextProvider().getContext(IShellBrandingContext.class);
        group = new TransSelectableGroup(branding, normal_background, hover_background, selected_overlay, icon_placement, title_placement, notes_placement);
        group.addSelectionChangedListener(new OverwriteOptionListener());

        // create group
        TransSelectableComposite selectableComposite = new TransSelectableComposite("overwriteschema", group, 2, true, body);
        GridData layoutData = new GridData(SWT.CENTER,SWT.CENTER,true,true);
        layoutData.widthHint = getToolkit().getMaximumContentsWidth();
        layoutData.verticalIndent=6;
        selectableComposite.setLayoutData(layoutData);

        TransSelectable overwriteOption = selectableComposite.createNextSelectable("overwrite");

        // The listener reads this Boolean back from the selected item, so the data object is the
        // only link between an option and the stored answer.
        overwriteOption.setData(Boolean.TRUE);
        overwriteOption.setImage(images.get(OverwriteDatabaseSchemaKeys.OPTION_OVERWRITE_IMAGE));
        overwriteOption.setText(configuration.get(OverwriteDatabaseSchemaKeys.OPTION_OVERWRITE_TEXT));
        overwriteOption.setNotes(configuration.get(OverwriteDatabaseSchemaKeys.OPTION_OVERWRITE_NOTES));

        TransSelectable keepOption = selectableComposite.createNextSelectable("keep");

        // FALSE here sends goForward down the cancel path.
        keepOption.setData(Boolean.FALSE);
        keepOption.setImage(images.get(OverwriteDatabaseSchemaKeys.OPTION_KEEP_IMAGE));
        keepOption.setText(configuration.get(OverwriteDatabaseSchemaKeys.OPTION_KEEP_TEXT));
        keepOption.setNotes(configuration.get(OverwriteDatabaseSchemaKeys.OPTION_KEEP_NOTES));
    }

    private class OverwriteOptionListener implements ISelectionChangedListener {

        public void selectionChanged(final SelectionChangedEvent event) {
            // Takes the first element of the group's selection and casts its data to Boolean; both
            // options carry a Boolean set in createBodyContents.
            TransSelectable selection = (TransSelectable) group.getSelection().getFirstElement();
            overwriteSchema = (Boolean)selection.getData();
            // The buttons are refreshed on every change, because isComplete switches from false to
            // true at the first choice.
            getContainer().updateButtons();
        }

    }
    
}
