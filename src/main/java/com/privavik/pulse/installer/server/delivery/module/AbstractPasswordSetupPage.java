/*
 * Abstract wizard page that asks for a password twice and checks both entries before the wizard
 * may continue. createBodyContents builds a two-column grid with the description, an optional
 * subclass row area, then a password row and a confirm row. initializeFromContext lets a subclass
 * prefill the fields, and listeners then keep the wizard buttons in step with typing. isComplete
 * runs both checks, and each check shows or hides an error icon on its field. Subclasses supply
 * the text keys and decide where the password goes.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractPasswordSetupPage extends TitledContentPage {

    public AbstractPasswordSetupPage(TextKey title) {
        super(title);
    }


    /**
     * Both fields are null until createBodyContents runs; getPassword and the validators
     * dereference them, so they must not be called before the page body exists.
     */
    protected Text userPassword = null;
    protected Text confirmPassword = null;
    
    protected ControlDecoration setupPasswordDecorator;
    protected ControlDecoration confirmPasswordDecorator;

    @Override
    public SequenceResult goBackward() {
        // Back always returns the back result without saving what was typed.
        return SequenceResult.createBack();
    }


    protected boolean validate() {
    	// The non-short-circuit & makes both checks always run, so each field's error icon is
    	// refreshed even when the first check fails.
    	return validatePassword() & validateConfirm();  
    }
    
 
    protected String getPassword() {
		// Trimmed, so a password of only spaces counts as empty, and subclasses that store
		// getPassword() lose leading and trailing spaces.
		return userPassword.getText().trim();
	}
    
	protected String getConfirmPassword() {
		return confirmPassword.getText().trim();
	}

    protected boolean validatePassword() {
        String message = null;
      
        if (getPassword().length() == 0) {
	    	// Both validators show the same subclass-supplied error text, looked up by its key
	    	// through the configuration context.
	    	message = getContextProvider().getContext(IConfigurationContext.class).get(getErrorMessage());
        }
      
        setErrorDecorator(setupPasswordDecorator, message);
      
        if (message == null) 
          return true; 
        
        return false;
    }
    
    protected boolean validateConfirm() {
        String message = null;
        
        String password = getPassword();
        String confirm = getConfirmPassword();
        
        // Both sides are trimmed: password "abc" with confirm "abc " passes; confirm "abd" or an
        // empty confirm fails.
        if (confirm.length() == 0  || !confirm.equals(password)) {
	    	message = getContextProvider().getContext(IConfigurationContext.class).get(getErrorMessage());
        }
      
        setErrorDecorator(confirmPasswordDecorator, message);
      
        if (message == null) 
          return true; 
        
        return false;
    }
    

    @Override
    public void createBodyContents(Composite parent) {
	    Composite bodyComposite = new TransComposite("body", getContextProvider().getContext(IShellBrandingContext.class), parent);
	    // Two columns: labels on the left, inputs on the right; the description label spans both.
	    GridLayout gl_bodyComposite = new GridLayout(2, false);
	    gl_bodyComposite.marginHeight = 0;
	    gl_bodyComposite.marginWidth = 0;
	    bodyComposite.setLayout(gl_bodyComposite);
	    GridData gd_bodyComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gd_bodyComposite.verticalAlignment = SWT.TOP;
	    bodyComposite.setLayoutData(gd_bodyComposite);
	    TransLabel messageLabel = getToolkit().createLocalizedMessageLabel(bodyComposite, getPageDescription());
	    GridData gd_messageLabel = new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1);
	    messageLabel.setLayoutData(gd_messageLabel);
	    getToolkit().adjustForFullWidth(messageLabel);
	    // Subclass rows go between the description and the password row; they should fill whole
	    // two-cell rows, or the later labels and fields shift out of their columns.
	    createUser(bodyComposite);

	    TransLabel setupPasswordLabel = getToolkit().createLocalizedMessageLabel(bodyComposite, getPasswordLabel());
		GridData gd_setupPasswordLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		setupPasswordLabel.setLayoutData(gd_setupPasswordLabel);
	    userPassword = new Text(bodyComposite, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
	    GridData gd_userPassword = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    gd_userPassword.horizontalIndent = 6;
	    userPassword.setLayoutData(gd_userPassword);
	    getToolkit().adaptFont(userPassword);
        
	    TransLabel confirmLabel = getToolkit().createLocalizedMessageLabel(bodyComposite, getConfirmLabel());
		GridData gd_confirmLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		confirmLabel.setLayoutData(gd_confirmLabel);
	    confirmPassword = new Text(bodyComposite, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
	    GridData gd_confirmPassword = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    gd_confirmPassword.horizontalIndent = 6;
	    confirmPassword.setLayoutData(gd_confirmPassword);
	    getToolkit().adaptFont(confirmPassword);
        
        setupPasswordDecorator = new ControlDecoration(userPassword, SWT.TOP | SWT.LEFT);
        confirmPasswordDecorator = new ControlDecoration(confirmPassword, SWT.TOP | SWT.LEFT);
        
        // Runs before the listeners are added, so the setText calls a subclass makes here do not
        // fire the button-update listener.
        initializeFromContext();

      // Attached only to the confirm field, the last input on the page.
      confirmPassword.addTraverseListener(new GoForwardTraverseListener(getContainer(), (this)));
     
      UpdateButtonsModifyListener modifyListener = new UpdateButtonsModifyListener(getContainer());
      userPassword.addModifyListener(modifyListener);
      confirmPassword.addModifyListener(modifyListener);
      
      userPassword.setFocus();
    }
    
    // Hook for subclasses to add fields before the password fields.
    protected void createUser(Composite parent) {
    };

    
    protected void setErrorDecorator(ControlDecoration decoration, String message) {
  		// Skips decoration when the decorator has not been created yet.
  		if (decoration == null)
  			return;
  		
        // A null message means the field is valid, so its icon is hidden.
        if (message == null) { 
        	decoration.hide();
        } else {
            decoration.setDescriptionText(message);
            
       		// Uses the standard JFace error decoration image.
       		FieldDecoration errorDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
            decoration.setImage(errorDecoration.getImage());
    		decoration.show();
        }    
    }
    
    
    protected abstract void initializeFromContext();
    
    @Override
    public boolean canGoBack() {
        // Back is offered on every step except the first in the sequence.
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    
    @Override
    public boolean isComplete() {
    	// Each completeness check re-runs validation, which also refreshes the error icons as a
    	// side effect.
    	return validate();
    }
    
  
    /**
     * Text keys each subclass supplies for the description, both labels and the shared error text.
     */
    protected abstract TextKey getPageDescription();
    protected abstract TextKey getPasswordLabel();
    protected abstract TextKey getConfirmLabel();
    protected abstract TextKey getErrorMessage();

}
