/*
 * Collects the web server hostname, port and web root on an installer page, validates them and
 * stores them in the web server settings context. createBodyContents builds a four-column grid of
 * labels, text fields, a browse button and an optional error notice, then fills the fields from
 * saved settings. Modify listeners let the container refresh its buttons, and Enter in the web
 * root field tries to advance. Each validator checks one field and shows or hides that field's
 * error decoration. goForward validates again, writes the settings, derives the content directory
 * and URL root, and disposes the decorations.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Page used to request the hostname, port number and web root settings.
 * 
 */
public class ConfigureWebServerSettingsPage extends TitledContentPage {
	/**
	 * Each text field pairs with an error decoration created right after it in createBodyContents;
	 * validation writes into these decorations, so createBodyContents must have run before
	 * isComplete or goForward.
	 */
	private Text hostnameText;
	private ControlDecoration decoratorHostnameError;
	private Text portNumberText;
	private ControlDecoration decoratorPortNumberError;
	private ControlDecoration decoratorWebRootError;
	private Text webRootText;

	public ConfigureWebServerSettingsPage() {
		super(ConfigureWebServerSettingsKeys.TITLE);
	}

	public boolean canGoBack() {
		// Back is offered on every step except the first one of the sequence machine.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	public boolean isComplete() {
		// Completeness is recomputed from the current field text on each call, and as a side
		// effect every error decoration is refreshed.
		return validate();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	public SequenceResult goForward() {
		// When any field is invalid, the method returns null instead of a SequenceResult and
		// writes nothing to the context; the decorations already show the reasons.
		if (!validate()) {
			return null;
		}

		IWebServerSettingsContext webContext = getContextProvider()
				.getContext(IWebServerSettingsContext.class);
		webContext.setHostname(getHostname());

		// the content directory is a configured subdirectory of the web root
		File webRoot = new File(getWebRoot());
		webContext.setWebRoot(webRoot);
		// Example: if the configured name is content and the root is /srv/web, the content
		// directory is /srv/web/content; validation has already required that this child does not
		// exist yet.
		webContext.setContentDirectory(getWebContentDirectory(webRoot));

		// validatePortNumber has just confirmed that the trimmed text parses as an int from 1 to
		// 65535, so this parse does not throw here, nor does the URL below.
		int portNumber = Integer.parseInt(getPort());
		webContext.setPort(portNumber);

		try {
			// The URL root is built from scheme http, the trimmed hostname, the parsed port and
			// path "/". If creation still fails, the error is logged as SEVERE, no URL root is
			// set, and the page moves on anyway.
			webContext.setUrlRoot(new URL("http", getHostname(), portNumber,
					"/").toExternalForm());
		} catch (MalformedURLException e) {
			InstallLog.io().log(Level.SEVERE, "Could not create a simple URL",
					e);
		}

		// Decorations are released only on a successful forward move, after all values above have
		// been stored.
		disposeDecorators();

		return SequenceResult.createNext();
	}

	/**
	 * Each getter trims the widget text, so leading or trailing spaces never reach validation or
	 * the settings context.
	 */
	private String getHostname() {
		return hostnameText.getText().trim();
	}

	private String getWebRoot() {
		return webRootText.getText().trim();
	}

	private String getPort() {
		return portNumberText.getText().trim();
	}

	private void disposeDecorators() {
		decoratorHostnameError.dispose();
		decoratorPortNumberError.dispose();
		decoratorWebRootError.dispose();
	}

	/**
	 * Returns the web content directory based on the web root directory. This
	 * method will not check whether the directory exists.
	 */
	private File getWebContentDirectory(File webRoot) {
		// Resolves the configured directory name as a child of the given root, reading the name
		// from the configuration context on each call.
		return new File(webRoot,
				getContextProvider().getContext(
						IConfigurationContext.class)
						.get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME));
	}

	public void createBodyContents(Composite basicComposite) {
		// create the main composite - everything goes here
		Composite composite = new TransComposite("body",
				getContextProvider().getContext(
						(IShellBrandingContext.class)), basicComposite);
		// Four columns. The intro spans all 4. The hostname label and field plus the port label
		// and field fill row two. The web root label plus its 3-column field fill row three. The
		// browse button and the notice each span 4.
		GridLayout grid = new GridLayout(4, false);
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		composite.setLayout(grid);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// introductory message of this page
		TransLabel intro = getToolkit().createLocalizedMessageLabel(composite,
				ConfigureWebServerSettingsKeys.MESSAGE);
		intro
				.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 4,
						1));
		getToolkit().adjustForFullWidth(intro);

		// create the hostname label
		getToolkit().createLocalizedMessageLabel(composite,
				ConfigureWebServerSettingsKeys.HOSTNAME_LABEL)
				.setLayoutData(
						new GridData(GridData.FILL, SWT.CENTER, false, false));

		// create entry control for the hostname
		hostnameText = new Text(composite, SWT.BORDER | SWT.TRANSPARENT);
		// leave the background color to make this control contrast from the
		// remainder.
		getToolkit().adaptFont(hostnameText);
		GridData gridHostname = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridHostname.widthHint = 100;
		gridHostname.horizontalIndent = 6;
		hostnameText.setLayoutData(gridHostname);

		decoratorHostnameError = new ControlDecoration(hostnameText,
				SWT.TOP | SWT.LEFT);

		// create the port number label
		getToolkit().createLocalizedMessageLabel(composite,
				ConfigureWebServerSettingsKeys.PORT_NUMBER)
				.setLayoutData(
						new GridData(GridData.FILL, SWT.CENTER, false, false));

		// create the port number text field
		portNumberText = new Text(composite, SWT.BORDER | SWT.TRANSPARENT);
		GridData gridPortNumber = new GridData(SWT.RIGHT,
				SWT.CENTER, false, false);
		// The width hint is the pixel width of " 65535" in this field's font, enough to show the
		// largest valid port.
		gridPortNumber.widthHint = getToolkit().getTextExtent(" 65535",
				portNumberText).x;
		gridPortNumber.horizontalIndent = 6;
		portNumberText.setLayoutData(gridPortNumber);

		decoratorPortNumberError = new ControlDecoration(portNumberText,
				SWT.TOP | SWT.LEFT);

		// create the label for the web root directory
		getToolkit().createLocalizedMessageLabel(composite,
				ConfigureWebServerSettingsKeys.WEB_ROOT_LABEL)
				.setLayoutData(
						new GridData(SWT.LEFT, SWT.CENTER, false,
								false));

		// creates the entry control for the location where the web
		// content
		// will be hosted
		webRootText = new Text(composite, SWT.BORDER | SWT.TRANSPARENT);
		getToolkit().adaptFont(webRootText);
		GridData gridWebRoot = new GridData(SWT.FILL, SWT.CENTER, true, false,
				3 ,  1);
		gridWebRoot.widthHint = 100;
		gridWebRoot.horizontalIndent = 6;
		webRootText.setLayoutData(gridWebRoot);

		decoratorWebRootError = new ControlDecoration(webRootText, SWT.TOP
				| SWT.LEFT);

		// This call must come after all three text fields exist, since it fills them. It also
		// comes before the modify listeners are added below, so the initial values do not reach
		// those listeners.
		initializeFromContext();

		// Style SWT.NONE gives a plain push button, used to browse for the web root.
		Button button = new Button(composite, SWT.NONE);
		button
				.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false,
						4, 1));
		button.setText(getContextProvider().getContext(
				IConfigurationContext.class)
				.get(ConfigureWebServerSettingsKeys.WEB_ROOT_BROWSE));
		getToolkit().adaptFont(button);
		// A pending unexpected-error description is shown once, as a full-width notification with
		// the error image. It is then cleared to null so a later build of the page does not show
		// it again.
		if (getContextProvider().getContext(
				IUnexpectedErrorContext.class).getSimpleErrorDescription() != null) {
			String error = getContextProvider()
					.getContext(IUnexpectedErrorContext.class)
					.getSimpleErrorDescription();
			TransNotification notification = getToolkit()
					.createDirectNotification("notification", composite);
			notification
					.show(
							getContextProvider().getContext(
									IImagesContext.class)
									.get(CommonServerVerificationKeys.ERROR_IMAGE),
							error, null, null, null);
			GridData notificationGrid = new GridData(SWT.FILL, SWT.NONE, true,
					false, 4, 1);
			notificationGrid.verticalIndent = 8;
			notification.setLayoutData(notificationGrid);
			getToolkit().adjustForFullWidth(notification);
			getContextProvider().getContext(
					IUnexpectedErrorContext.class)
					.setSimpleErrorDescription(null);
		}

		// add the event listeners
		button.addSelectionListener(new SelectAdapter());
		UpdateButtonsModifyListener modifyListener = new UpdateButtonsModifyListener(
				getContainer());
		hostnameText.addModifyListener(modifyListener);
		portNumberText.addModifyListener(modifyListener);
		webRootText.addModifyListener(modifyListener);

		// Only the web root field reacts to Enter. GoForwardTraverseListener posts an async task
		// that calls the container's goForward only if isComplete holds at that moment.
		webRootText
				.addTraverseListener(new GoForwardTraverseListener(
						getContainer(), this));

		hostnameText.setFocus();
	}

	private void initializeFromContext() {
		// A hostname saved for the web server takes precedence; otherwise the Pulse server
		// settings hostname is offered.
		String hostname = getContextProvider()
				.getContext(IWebServerSettingsContext.class).getHostname();

		if (hostname == null) {
			hostname = getContextProvider()
					.getContext(IPulseServerSettingsContext.class)
					.getHostname();
		}
		hostnameText.setText(hostname);

		Integer portNumber = getContextProvider()
				.getContext(IWebServerSettingsContext.class).getPort();

		// With no saved port, the field starts at 80.
		if (portNumber == null) {
			portNumber = 80;
		}
		portNumberText.setText(portNumber.toString());

		portNumberText.setText(portNumber.toString());

		File webroot = getContextProvider()
				.getContext(IWebServerSettingsContext.class).getWebRoot();
		// Without a saved web root the field starts empty; otherwise it shows the saved root's
		// absolute path.
		if (webroot == null) {
			webRootText.setText("");
		} else {
			webRootText.setText(webroot.getAbsolutePath());
		}
	}

	private boolean validate() {
		// Using &= rather than && makes every validator run, so each field's decoration is updated
		// even after an earlier field fails. For example, an empty hostname and port 70000 show
		// two errors at once.
		boolean result = true;
		result &= validateHostName();
		result &= validatePortNumber();
		result &= validateWebRootLocation();
		return result;
	}

	/**
	 * Protected hook for the browse dialog result; the caller re-trims the field and refreshes the
	 * buttons afterwards.
	 */
	protected void updateLocationAfterBrowse(String newLocation) {
		webRootText.setText(newLocation);
	}

	private void setErrorDecorator(ControlDecoration decorationControl,
			String message) {
		// A null message means the field is valid and hides the decoration. Otherwise the message
		// becomes the decoration's description and the standard JFace error image is shown.
		if (message == null) {
			decorationControl.hide();
		} else {
			decorationControl.setDescriptionText(message);
			decorationControl.setImage(FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage());
			decorationControl.show();
		}
	}

	private boolean validateWebRootLocation() {
		String message = null;

		if (getWebRoot() == null) {
			message = getContextProvider().getContext(
					IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.WEB_ROOT_ERROR_MESSAGE);
		} else {
			File webRoot = new File(getWebRoot());

			// The root must be an existing directory, and only then is the content subdirectory
			// checked; that child must not exist yet. An accepted root is therefore an existing
			// directory without that child.
			if (!webRoot.exists() || !webRoot.isDirectory()) {
				message = getContextProvider()
						.getContext(IConfigurationContext.class)
						.get(ConfigureWebServerSettingsKeys.WEB_ROOT_ERROR_MESSAGE);
			} else {

				File webContent = getWebContentDirectory(webRoot);

				if (webContent.exists()) {
					message = getContextProvider()
							.getContext(IConfigurationContext.class)
							.get(ConfigureWebServerSettingsKeys.WEB_CONTENT_DIRECTORY_EXIST_ERROR);
				}

			}
		}

		setErrorDecorator(decoratorWebRootError, message);

		if (message == null) {
			return true;
		}

		return false;
	}

	private boolean validateHostName() {
		String message = null;
		// The hostname only has to be non-empty after trimming; its form is not checked.
		if (getHostname() == null || "".equals(getHostname())) {
			message = getContextProvider().getContext(
					IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.HOSTNAME_ERROR);
		}

		setErrorDecorator(decoratorHostnameError, message);

		if (message == null) {
			return true;
		}

		return false;
	}

	private boolean validatePortNumber() {
		String message = null;
		if (getPort() == null || "".equals(getPort())) {
			message = getContextProvider().getContext(
					IConfigurationContext.class)
					.get(ConfigureWebServerSettingsKeys.PORT_ERROR);
		} else {
			// goForward() parses the port, so it must be a number from 1 to 65535
			try {
				// Example: " 8080 " trims to 8080 and passes. 0 and 70000 fail the range test, and
				// abc throws NumberFormatException. Each failure sets the same PORT_ERROR text.
				int portNumber = Integer.parseInt(getPort());
				if (portNumber < 1 || portNumber > 65535) {
					message = getContextProvider().getContext(
							IConfigurationContext.class)
							.get(ConfigureWebServerSettingsKeys.PORT_ERROR);
				}
			} catch (NumberFormatException e) {
				message = getContextProvider().getContext(
						IConfigurationContext.class)
						.get(ConfigureWebServerSettingsKeys.PORT_ERROR);
			}
		}

		setErrorDecorator(decoratorPortNumberError, message);

		if (message == null) {
			return true;
		}

		return false;
	}

	/**
	 * Handles the browse button by opening a directory chooser over the container's shell.
	 */
	private class SelectAdapter extends SelectionAdapter {

		/**
		 * This listener is called for opening the folder selection dialog
		 */
		public void widgetSelected(SelectionEvent event) {
			// get the message
			TextKey message = ConfigureWebServerSettingsKeys.WEB_ROOT_BROWSE_MESSAGE;
			DirectoryDialog fileDialog = new DirectoryDialog(getContainer()
					.getShell());
			fileDialog.setMessage(getContextProvider()
					.getContext(IConfigurationContext.class).get(message));
			String filterPath = webRootText.getText().trim();
			// The dialog starts in the current web root only when the field is non-empty after
			// trimming.
			if (filterPath.length() > 0) {
				fileDialog.setFilterPath(filterPath);
			}
			String selectedDir = fileDialog.open();
			// open returns null on cancel, leaving the field and the buttons untouched.
			if (selectedDir != null) {
				updateLocationAfterBrowse(selectedDir);
				// The text is trimmed again after the hook, so an override of
				// updateLocationAfterBrowse that sets untrimmed text still leaves a trimmed value.
				webRootText.setText(webRootText.getText().trim());
				// refresh the container's navigation buttons
				getContainer().updateButtons();
			}
		}
	}
}
