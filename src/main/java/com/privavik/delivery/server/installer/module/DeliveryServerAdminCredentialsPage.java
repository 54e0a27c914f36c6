/*
 * Extends the shared password page with username and full-name fields for the server admin
 * account. createUser builds those fields. createBodyContents then attaches error decorators to
 * them. validate marks each field that fails. goForward writes the password, the lowercased
 * username and the full name into the server settings context. initializeFromContext reads the
 * same values back, so a user who returns to this page sees what they entered before.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordPage;
import com.privavik.pulse.installer.server.delivery.module.UpdateButtonsModifyListener;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DeliveryServerAdminCredentialsPage extends SetupUserPasswordPage {

	private Text userName;
	private Text fullName;
	
	private ControlDecoration userNameDecorator;
	private ControlDecoration fullNameDecorator;

	protected boolean validate() {
		// Uses non-short-circuit & so all three validators always run and each field's error
		// decorator is updated, even when an earlier check already failed.
		return super.validate() & validateUserName() & validateFullName();
	}

	protected boolean validateUserName() {
		String message = null;
		// The name is trimmed first, so input of only spaces counts as empty and shows the
		// configured username-required message.
		if (getUserName().length() == 0) {
			IConfigurationContext configCtx = getContextProvider().getContext(IConfigurationContext.class);
			message = configCtx.get(SetupUserPasswordKeys.ERROR_USERNAME_REQUIRED);

		}
		setErrorDecorator(userNameDecorator, message);
		// A null message clears the decorator and means the field is valid.
		return message == null ? true : false;
	}
	
	protected boolean validateFullName() {
		String message = null;
		if (getFullName().length() == 0) {
			message = "Full name is required.";
		}
		setErrorDecorator(fullNameDecorator, message);
		return message == null ? true : false;
	}

	public SequenceResult goForward() {
		IPulseServerSettingsContext settingsCtx = getContextProvider().getContext(IPulseServerSettingsContext.class);
		settingsCtx.setSetupPassword(getPassword());
		// The username is stored lowercased after trimming, e.g. "  Admin " becomes "admin"; the
		// full name keeps its case.
		settingsCtx.setUserName(getUserName().toLowerCase());		
		settingsCtx.setFullName(getFullName());
		return SequenceResult.createNext();
	}

	protected void initializeFromContext() {
		IPulseServerSettingsContext settingsCtx = getContextProvider().getContext(IPulseServerSettingsContext.class);
		String password = settingsCtx.getSetupPassword();
		// Both password boxes are filled from the stored password so the confirmation still
		// matches when the page is shown again.
		if (password != null) {
			userPassword.setText(password);
			confirmPassword.setText(password);
		}
		if (settingsCtx.getUserName() != null) {
			userName.setText(settingsCtx.getUserName());
		}
		if (settingsCtx.getFullName() != null) {
			fullName.setText(settingsCtx.getFullName());
		}
	}

	private String getUserName() {
		return userName.getText().trim();
	}
	
	private String getFullName() {
		return fullName.getText().trim();
	}

	protected TextKey getPageDescription() {
		return SetupUserPasswordKeys.DESCRIPTION;
	}

	protected TextKey getPasswordLabel() {
		return SetupUserPasswordKeys.PASSWORD_LABEL;
	}

	protected TextKey getConfirmLabel() {
		return SetupUserPasswordKeys.CONFIRM_LABEL;
	}

	@Override
	protected TextKey getErrorMessage() {
		// Returns no error-message key, so this page supplies none to the base page.
		return null;
	}

	public void createBodyContents(Composite container) {
		super.createBodyContents(container);
		// The decorators are created only after super.createBodyContents, because the text fields
		// they attach to must already exist; userName then gets initial focus.
		userNameDecorator = new ControlDecoration(userName, (SWT.LEFT | SWT.TOP));
        userName.setFocus();
		fullNameDecorator = new ControlDecoration(fullName, (SWT.LEFT | SWT.TOP));
	}

	protected void createUser(Composite container) {
		// User name
		GridData gd;
		Label l = getToolkit().createLocalizedMessageLabel(container, DeliveryServerAdminCredentialsKeys.USER_NAME_LABEL);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		userName = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = 6;
		userName.setLayoutData(gd);
		// One listener is shared by both fields, so editing either one asks the container to
		// refresh its navigation buttons.
		UpdateButtonsModifyListener listener = new UpdateButtonsModifyListener(getContainer());
		userName.addModifyListener(listener);
		getToolkit().adaptFont(userName);
		
		// Full name
		l = getToolkit().createDirectLabel(container, "Full name:");
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		fullName = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = 6;
		fullName.setLayoutData(gd);
		fullName.addModifyListener(listener);
		getToolkit().adaptFont(fullName);	
	}
}
