/*
 * Shows the database engine choices as a group of image tiles, one per DatabaseEngine constant,
 * and routes the install sequence by the user's pick. createBodyContents builds the tile group
 * from configured images and placements, and tags each tile with its enum constant. The inner
 * listener copies the picked tile's constant into selected and refreshes the buttons, so
 * isComplete turns true only after a pick. goForward then stores selected in
 * IDatabaseEngineOptionContext, where later modules read it, and jumps to a named step for the
 * chosen engine.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ConfigureDatabaseEnginePage extends TitledContentPage {

    /**
     * Built in createBodyContents and read by the selection listener to find the picked tile.
     */
    private TransSelectableGroup group;
    /**
     * Stays null until the user picks a tile; isComplete and goForward both depend on it.
     */
    private DatabaseEngine selected = null;

    public ConfigureDatabaseEnginePage() {
        super(ConfigureDatabaseEngineKeys.TITLE);
    }

    @Override
    public boolean canGoBack() {
        // Back is disabled only when the sequence machine reports this page as its first step.
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    @Override
    public boolean isComplete() {
        // A page is complete once any engine has been picked; no other input is checked.
        if (selected != null) {
            return true;
        }
        return false;
    }

    @Override
    public SequenceResult goForward() {
        IDatabaseEngineOptionContext newEngineContext = getContextProvider()
                .getContext(IDatabaseEngineOptionContext.class);
        // The choice must be stored before routing, because ConfigureDatabaseSettingsModule later
        // reads the engine option from this same context.
        newEngineContext.setEngineOption(selected);
        IDatabaseEngineOptionContext engineContext = getContextProvider()
                .getContext(IDatabaseEngineOptionContext.class);
        // Routing uses the value read back from the context: BUNDLED jumps to
        // "install-bundled-database", INSTALLED to "install-existing-database", and any other
        // constant moves to the next step.
        switch (engineContext.getEngineOption()) {
            case BUNDLED:
                return createJumpResult("install-bundled-database");
            case INSTALLED:
                return createJumpResult("install-existing-database");
            default:
                return SequenceResult.createNext();
        }
    }

    @Override
    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    @Override
    protected void createBodyContents(Composite parent) {
        ((GridLayout) parent.getLayout()).verticalSpacing = isMac() ? 2 : 8;
        TransLabel message = getToolkit().createLocalizedMessageLabel(parent, ConfigureDatabaseEngineKeys.MESSAGE);
        getToolkit().adjustForFullWidth(message);
        IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class);
        Image bgNormal = imagesContext.get(ChoicePageKeys.BACKGROUND_NORMAL);
        Image bgHover = imagesContext.get(ChoicePageKeys.BACKGROUND_HOVER);
        Image bgSelection = imagesContext.get(ChoicePageKeys.SELECTED_OVERLAY);
        IConfigurationContext ctx = getContextProvider().getContext(IConfigurationContext.class);
        // These int arrays come from configuration and tell the group where each tile's icon,
        // title and subtitle go.
        int[] imagePlacement = ctx.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
        int[] labelPlacement = ctx.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
        int[] notesPlacement = ctx.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
        IShellBrandingContext shellBrandingContext = getContextProvider().getContext(IShellBrandingContext.class);
        group = new TransSelectableGroup(shellBrandingContext, bgNormal, bgHover, bgSelection, imagePlacement, labelPlacement, notesPlacement);
        group.addSelectionChangedListener(new EngineSelectionChangedListener());
        // The composite is sized for exactly as many tiles as there are engine constants.
        TransSelectableComposite selectables = new TransSelectableComposite("engines", group, DatabaseEngine.values().length, true, parent);
        GridData selectablesLayoutData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        // The tile area is limited to the toolkit's maximum content width and centred in the page.
        selectablesLayoutData.widthHint = getToolkit().getMaximumContentsWidth();
        selectablesLayoutData.verticalIndent = 6;
        selectables.setLayoutData(selectablesLayoutData);
        // Tiles are created in enum declaration order, each using the constant's name as its id.
        for (DatabaseEngine engineOption: DatabaseEngine.values()) {
            TransSelectable selectable = selectables.createNextSelectable(engineOption.name());
            // The listener casts this data back to DatabaseEngine, so each tile must carry its
            // constant here.
            selectable.setData(engineOption);
            // Tile images are requested at 48 by 48.
            selectable.setImage(imagesContext.get(getImageKey(engineOption), 48, 48));
            selectable.setText(ctx.get(getTextKey(engineOption)));
            selectable.setNotes(ctx.get(getNotesKey(engineOption)));
        }
    }

    /**
     * Each of these three helpers maps BUNDLED and INSTALLED to their keys and returns null for
     * any other constant.
     */
    private TextKey getNotesKey(DatabaseEngine engineOption) {
        switch (engineOption) {
            case BUNDLED:
                return ConfigureDatabaseEngineKeys.BUNDLED_NOTES;
            case INSTALLED:
                return ConfigureDatabaseEngineKeys.INSTALLED_NOTES;
        }
        return null;
    }

    private TextKey getTextKey(DatabaseEngine engineOption) {
        switch (engineOption) {
            case BUNDLED:
                return ConfigureDatabaseEngineKeys.BUNDLED_TITLE;
            case INSTALLED:
                return ConfigureDatabaseEngineKeys.INSTALLED_TITLE;
        }
        return null;
    }

    private ImageKey getImageKey(DatabaseEngine engineOption) {
        switch (engineOption) {
            case BUNDLED:
                return ConfigureDatabaseEngineKeys.BUNDLED_IMAGE;
            case INSTALLED:
                return ConfigureDatabaseEngineKeys.INSTALLED_IMAGE;
        }
        return null;
    }

    private class EngineSelectionChangedListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // Only the first element of the group's selection is used; its data is the constant
            // set when the tile was made.
            TransSelectable item = (TransSelectable) group.getSelection().getFirstElement();
            selected = (DatabaseEngine) item.getData();
            // Refreshing the buttons makes the container ask isComplete again, which enables Next
            // once a pick exists.
            getContainer().updateButtons();
        }
    }
}
