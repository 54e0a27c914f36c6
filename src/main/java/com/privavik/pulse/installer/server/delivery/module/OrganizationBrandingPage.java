/*
 * Collects an organization name and a directory name and stores both in IServerBrandingContext
 * when the user moves forward. createBodyContents lays out a message and two labelled text fields
 * in a two-column grid, fills the fields from the context, and then attaches listeners that
 * refresh the container's buttons on each edit. isComplete validates both fields, which also shows
 * or hides an error decoration beside each one. A field is valid only when its trimmed text is
 * non-empty.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IServerBrandingContext;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class OrganizationBrandingPage extends TitledContentPage {

	/**
	 * Created in createBodyContents; the getters and validators read these fields and assume the
	 * body has already been built.
	 */
	private Text nameText;
	private ControlDecoration nameDecorator;
	private Text directoryNameText;
	private ControlDecoration directoryNameDecorator;

	public OrganizationBrandingPage() {
		super(OrganizationBrandingKeys.TITLE);
	}

	public boolean canGoBack() {
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	/**
	 * Validation runs each time the container asks, so the decorations follow the current text.
	 */
	public boolean isComplete() {
		return validate();
	}

	private boolean validate() {
		// Uses &= rather than && so that both validators always run and both decorations update.
		// For example, with an empty name and a filled directory name, v ends false and only the
		// name field shows an error.
		boolean v = true;
		v &= validateName();
		v &= validateDirectoryName();
		return v;
	}

	private boolean validateName() {
		String invalid_name = null;
		// Blank after trimming counts as missing: "  " becomes "" and fails, so setErrorDecorator
		// gets the invalid message. Otherwise it gets null and hides the decoration.
		if (getName().length() == 0) {
			invalid_name = getContextProvider().getContext(IConfigurationContext.class).get(
					OrganizationBrandingKeys.INVALID_MESSAGE);
		}
		setErrorDecorator(nameDecorator, invalid_name);
		if (invalid_name == null) {
			return true;
		}
		return false;
	}
	
	private boolean validateDirectoryName() {
		String invalid_directory_name = null;
		if (getDirectoryName().length() == 0) {
			invalid_directory_name = getContextProvider().getContext(IConfigurationContext.class).get(
					OrganizationBrandingKeys.INVALID_MESSAGE);
		}
		setErrorDecorator(directoryNameDecorator, invalid_directory_name);
		if (invalid_directory_name == null) {
			return true;
		}
		return false;
	}

	/**
	 * Trimmed, so leading and trailing spaces are neither validated nor stored.
	 */
	private String getName() {
		return nameText.getText().trim();
	}
	
	private String getDirectoryName() {
		return directoryNameText.getText().trim();
	}
	
	/**
	 * Stores the trimmed values, replacing any earlier ones in the context; a later visit refills
	 * the fields from them.
	 */
	public SequenceResult goForward() {
		IServerBrandingContext branding = getContextProvider().getContext(IServerBrandingContext.class);
		branding.setOrganizationName(getName());
		branding.setDirectoryName(getDirectoryName());
		return SequenceResult.createNext();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite body) {
		// Inner two-column grid with no margins: the labels go in the first column and the text
		// fields fill the second.
		Composite contents = new TransComposite("body", getContextProvider().getContext(IShellBrandingContext.class), body);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		contents.setLayout(layout);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// create controls
		TransLabel message = getToolkit().createLocalizedMessageLabel(
				contents, OrganizationBrandingKeys.MESSAGE);
		// Spans both columns so that the message sits above the label and field rows.
		message.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		getToolkit().adjustForFullWidth(message);

		TransLabel name_label = getToolkit().createLocalizedMessageLabel(
				contents, OrganizationBrandingKeys.NAME_LABEL);
		name_label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		nameText = new Text(contents, SWT.BORDER | SWT.SINGLE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 6;
		nameText.setLayoutData(layoutData);
		// The decoration sits at the field's top-left corner; setErrorDecorator shows or hides it.
		nameDecorator = new ControlDecoration(nameText, SWT.TOP | SWT.LEFT);

		TransLabel directory_name_label = getToolkit().createLocalizedMessageLabel(
				contents, OrganizationBrandingKeys.DIRECTORY_NAME_LABEL);
		directory_name_label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		directoryNameText = new Text(contents, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 6;
		directoryNameText.setLayoutData(layoutData);
		directoryNameDecorator = new ControlDecoration(directoryNameText, SWT.TOP | SWT.LEFT);

		// The fields are filled before the listeners are added, so setting the stored text does
		// not pass through the button-update listeners.
		initializeFromContext();

		// add listeners
		nameText.addModifyListener(new UpdateButtonsModifyListener(getContainer()));
		directoryNameText.addModifyListener(new UpdateButtonsModifyListener(getContainer()));

		// set focus
		nameText.setFocus();
	}

	/**
	 * A null stored value leaves the matching field empty.
	 */
	private void initializeFromContext() {
		IServerBrandingContext branding = getContextProvider().getContext(IServerBrandingContext.class);
		String name = branding.getOrganizationName();
		if (name != null) {
			nameText.setText(name);
		}
		String directoryName = branding.getDirectoryName();
		if (directoryName != null) {
			directoryNameText.setText(directoryName);
		}
	}

	/**
	 * A null message hides the decoration. Any other message becomes its hover description, gets
	 * the shared JFace error image, and is shown.
	 */
	private void setErrorDecorator(ControlDecoration decorator, String errorMessage) {
		if (errorMessage == null) {
			decorator.hide();
		} else {
			decorator.setDescriptionText(errorMessage);
			decorator.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage());
			decorator.show();
		}
	}
}
