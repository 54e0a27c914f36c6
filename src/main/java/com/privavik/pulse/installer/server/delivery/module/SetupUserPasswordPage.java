/*
 * Collects the setup password and its confirmation on a page whose fields, decorators and layout
 * are inherited from AbstractPasswordSetupPage; the overrides at the end supply the label and
 * description keys. Both fields are prefilled from the server settings context. Any pending
 * unexpected error is shown once. Length and match are checked, and goForward writes the password
 * back to the settings context.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SetupUserPasswordPage extends AbstractPasswordSetupPage {


	public SetupUserPasswordPage() {
		super(SetupUserPasswordKeys.TITLE);
	}

	public SequenceResult goForward() {
		
		// The password is stored before NEXT is returned, so a later visit to this page prefills
		// both fields with it through initializeFromContext.
		getContextProvider().getContext(IPulseServerSettingsContext.class).setSetupPassword(getPassword());	
		
		return SequenceResult.createNext();
	}
	
	protected void initializeFromContext() {
		String password;
		IPulseServerSettingsContext settings = getContextProvider().getContext(
				IPulseServerSettingsContext.class);
		
		// A null stored password leaves both fields unchanged. Otherwise both fields get the same
		// value, so the match check passes at once.
		password = settings.getSetupPassword();
		if (password!=null) {
			userPassword.setText(password);
			confirmPassword.setText(password);
		}
	}
	
	public void createBodyContents(Composite parent) {
		super.createBodyContents(parent);
		
		IUnexpectedErrorContext errorContext = getContextProvider().getContext(IUnexpectedErrorContext.class);
		if (errorContext.getSimpleErrorDescription()!=null) {
		    TransComposite errorBox = new TransComposite("error", getContextProvider().getContext(IShellBrandingContext.class), parent);
			// Spans both columns of the parent grid.
			errorBox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			errorBox.setLayout(layout);
			TransLabel image = getToolkit().createLocalizedImageLabel(errorBox, SetupUserPasswordKeys.ERROR_IMAGE_WRONG_PASSWORD);
			image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
			getToolkit().createDirectLabel(errorBox, errorContext.getSimpleErrorDescription())
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// The description is cleared after it is shown, so building the page again does not
			// repeat the error box.
			errorContext.setSimpleErrorDescription(null);
		}
	}
		
	protected boolean validatePassword() {
		String errorMessage = null;
		String password = this.getPassword();
		
		// An empty password gives the required message, and 1 to 3 characters give the too-short
		// message. For example "abc" fails and "abcd" passes. The decorator is set in every case,
		// with null when the password is valid.
		if (password.length() == 0)
			errorMessage = getContextProvider().getContext(
					IConfigurationContext.class).get(
					SetupUserPasswordKeys.ERROR_PASSWORD_REQUIRED);
		else if (password.length()<4)
			errorMessage = getContextProvider().getContext(
					IConfigurationContext.class).get(
					SetupUserPasswordKeys.TOO_SHORT_PASSWORD_ERROR);
		
		setErrorDecorator(setupPasswordDecorator, errorMessage);
		return errorMessage == null;
	}
	
	protected boolean validateConfirm() {
		String errorMessage = null;
		String password = this.getPassword();
		String passwordConfirm = this.getConfirmPassword();
		// The match is checked only once the password has at least four characters, so a short
		// password marks only the password field. For example, "abc" confirmed as "abd" passes
		// here.
		if (password.length()>=4 && !passwordConfirm.equals(password))
			errorMessage = getContextProvider().getContext(
					IConfigurationContext.class).get(
					SetupUserPasswordKeys.ERROR_CONFIRM_PASSWORD);
		setErrorDecorator(confirmPasswordDecorator, errorMessage);
		return errorMessage == null;
	}
	
	/**
	 * These overrides supply the keys that the superclass uses for its labels and page
	 * description.
	 */
	@Override
	protected TextKey getPasswordLabel() {
		return SetupUserPasswordKeys.PASSWORD_LABEL;
	}

	@Override
	protected TextKey getPageDescription() {
		return SetupUserPasswordKeys.DESCRIPTION;
	}

	@Override
	protected TextKey getConfirmLabel() {
		return SetupUserPasswordKeys.CONFIRM_LABEL;
	}

	@Override
	protected TextKey getErrorMessage() {
		// no general error message on this page
		return null;
	}
}
