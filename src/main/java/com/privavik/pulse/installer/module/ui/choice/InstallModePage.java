/*
 * Builds a page of selectable tiles from the install-mode configuration and turns the chosen tile
 * into a jump. createBodyContents collects the option indexes whose title is set, builds the tile
 * group from the ChoicePageKeys look and adds one tile per collected option, tagging each tile
 * with its label. selectedOption reads that tag back, and both isComplete and goForward depend on
 * it.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/** Offers the configured install options as tiles; option N leaves with the module's jump "optionN". */
public class InstallModePage extends TitledContentPage {

	/**
	 * TITLES, NOTES and IMAGES are parallel: index i holds the keys of option i + 1 in each, so
	 * all three keep the same order.
	 */
	private static final TextKey[] TITLES = { InstallModeKeys.OPTION1_TITLE, InstallModeKeys.OPTION2_TITLE,
			InstallModeKeys.OPTION3_TITLE, InstallModeKeys.OPTION4_TITLE, InstallModeKeys.OPTION5_TITLE,
			InstallModeKeys.OPTION6_TITLE };
	private static final TextKey[] NOTES = { InstallModeKeys.OPTION1_NOTES, InstallModeKeys.OPTION2_NOTES,
			InstallModeKeys.OPTION3_NOTES, InstallModeKeys.OPTION4_NOTES, InstallModeKeys.OPTION5_NOTES,
			InstallModeKeys.OPTION6_NOTES };
	private static final ImageKey[] IMAGES = { InstallModeKeys.OPTION1_IMAGE, InstallModeKeys.OPTION2_IMAGE,
			InstallModeKeys.OPTION3_IMAGE, InstallModeKeys.OPTION4_IMAGE, InstallModeKeys.OPTION5_IMAGE,
			InstallModeKeys.OPTION6_IMAGE };

	private final Module module;
	private TransSelectableGroup group;

	public InstallModePage(Module module) {
		super(InstallModeKeys.TITLE);
		this.module = module;
	}

	@Override
	protected void createBodyContents(Composite body) {
		getToolkit().adjustForFullWidth(getToolkit().createLocalizedMessageLabel(body, InstallModeKeys.MESSAGE));
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		IImagesContext images = getContextProvider().getContext(IImagesContext.class);
		// Holds the indexes of configured options in order; titles set only for options 2 and 5
		// give [1, 4].
		List<Integer> options = new ArrayList<Integer>();
		for (int i = 0; i < TITLES.length; i++) {
			String title = configuration.get(TITLES[i]);
			if (title != null && !title.isEmpty()) {
				options.add(i);
			}
		}
		group = new TransSelectableGroup(getContextProvider().getContext(IShellBrandingContext.class),
				images.get(ChoicePageKeys.BACKGROUND_NORMAL), images.get(ChoicePageKeys.BACKGROUND_HOVER),
				images.get(ChoicePageKeys.SELECTED_OVERLAY), configuration.get(ChoicePageKeys.ITEM_ICON_PLACEMENT),
				configuration.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT),
				configuration.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT));
		// Each selection change asks the container to update its buttons, since isComplete's
		// answer may have changed.
		group.addSelectionChangedListener(event -> getContainer().updateButtons());
		// The tile count is the number of configured options, not six.
		TransSelectableComposite tiles = new TransSelectableComposite("options", group, options.size(), false, body);
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		data.widthHint = getToolkit().getMaximumContentsWidth();
		tiles.setLayoutData(data);
		for (int i : options) {
			// The label uses the 1-based option number, so [1, 4] gives tiles "option2" and
			// "option5". SequenceMachine resolves such labels through the step's on() targets.
			TransSelectable tile = tiles.createNextSelectable("option" + (i + 1));
			tile.setData("option" + (i + 1));
			tile.setImage(images.get(IMAGES[i], 48, 48));
			tile.setText(configuration.get(TITLES[i]));
			tile.setNotes(configuration.get(NOTES[i]));
		}
	}

	private String selectedOption() {
		// Null before createBodyContents has built the group, or while nothing is selected.
		Object tile = group == null ? null : group.getSelection().getFirstElement();
		return tile == null ? null : (String) ((TransSelectable) tile).getData();
	}

	public boolean isComplete() {
		return selectedOption() != null;
	}

	public SequenceResult goForward() {
		String option = selectedOption();
		// With no selection this returns null rather than a jump.
		return option == null ? null : module.createJumpResult(option);
	}
}
