/*
 * Wizard page that extends the directory selection page with a host name field, a port field and
 * an optional update-site optimization checkbox. createExtraControls builds these controls,
 * prefills them from saved server settings or defaults, and shows any pending simple error message
 * once. On going forward, the inherited checks run first, then the host name and port are
 * validated with an error decoration on each field. Only when all of them pass are the values
 * written to the server settings context and the decorators disposed.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.AbstractDirectorySelectionPage;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionPage;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.ILocalHostnameContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ConfigurePulseServerPage extends DirectorySelectionPage {

	private Text hostnameText;
	private Text portText;
	private ControlDecoration hostNameErrorDecorator;
	private ControlDecoration portErrorDecorator;
	private TransCheckbox optimizeUpdateSitesButton;
	/**
	 * Fixed at construction; when false the checkbox is never created and
	 * optimizeUpdateSitesButton stays null.
	 */
	private final boolean updateSiteOptimization;

	public ConfigurePulseServerPage(boolean updateSiteOptimization) {
		this.updateSiteOptimization = updateSiteOptimization;
	}

	@Override
	public SequenceResult goForward() {
		// A null result from the parent means its own checks blocked the step, so this page stays
		// put without touching the settings.
		SequenceResult result = super.goForward();
		if (result == null)
			return null;
		
		if (!validate())
			return null;
		
		IPulseServerSettingsContext settingsContext = 
			getContextProvider().getContext(IPulseServerSettingsContext.class);
		// parseInt does not fail here, because validatePort has already rejected an empty port and
		// any value that would not parse or lies outside the range.
		settingsContext.setPort(Integer.parseInt(getPort()));
		settingsContext.setHostname(getHostname());
		// Without the checkbox, optimization is recorded as off rather than left unset.
		if(optimizeUpdateSitesButton != null)
			settingsContext.setOptimizeUpdates( optimizeUpdateSitesButton.getSelection() );
		else
			settingsContext.setOptimizeUpdates(false);

		disposeDecorators();
		
		return result;
	}

	private void disposeDecorators() {
		portErrorDecorator.dispose();		
		hostNameErrorDecorator.dispose();
	}

	private String getHostname() {
		return hostnameText.getText().trim();
	}

	@Override
	protected boolean validate() {

		// The non-short-circuit & makes every validator run even after one fails, so all fields
		// get their error decorations updated in one pass.
		return super.validate() & validateHostName() & validatePort();
	}

	private boolean validateHostName() {
		String errorMessage = null;
		if (getHostname().length() == 0) {
			errorMessage = getContextProvider().getContext( IConfigurationContext.class ).get(
					ConfigurePulseServerKeys.ERROR_HOST_NAME_REQUIRED);
		}

		setErrorDecorator(hostNameErrorDecorator, errorMessage);
		
		if (errorMessage == null)
			return true;
		
		return false;
	}

	private boolean validatePort() {
		
		IConfigurationContext configurationContext = getContextProvider().getContext( IConfigurationContext.class );
		
		String errorMessage = null;

		// Ports below 1025 are allowed only when installing as a service. Example: not a service
		// and port 80 gives 80 < 1025, so the out-of-range message is shown with 1025 filled into
		// its placeholder.
		int minPort = installAsService() ? 1 : 1025;
		String limitText = minPort + "";
		String port = getPort();
		if (port.length() == 0) {
			String message = configurationContext.get(ConfigurePulseServerKeys.ERROR_PORT_REQUIRED);
			errorMessage = MessageFormat.format(message, limitText);
		} else {
			int portNumber;
			try {
				portNumber = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				// Digits beyond the int range count as out of range.
				portNumber = Integer.MAX_VALUE;
			}
			if (portNumber < minPort || portNumber > 65535) {
				String message = configurationContext.get(ConfigurePulseServerKeys.ERROR_PORT_OUT_OF_RANGE);
				errorMessage = MessageFormat.format(message, limitText);
			}
		}

		setErrorDecorator(portErrorDecorator, errorMessage);

		if (errorMessage == null)
			return true;

		return false;
	}
	
	private boolean installAsService() {
		// Boolean.TRUE.equals treats a null option as false.
		return Boolean.TRUE.equals( getContextProvider().getContext( IDeliveryInstallOptionsContext.class ).isInstallAsService() );
	}

	private String getPort() {
		return portText.getText().trim();
	}

	protected void createExtraControls(Composite container) {
		
		getToolkit().createLocalizedMessageLabel(container, 
				ConfigurePulseServerKeys.SERVER_IDENTIFICATION_MESSAGE)
			.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		getToolkit().createLocalizedMessageLabel(container, 
				ConfigurePulseServerKeys.HOST_NAME_LABEL)
			.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// The hostPort composite holds three cells in one row (hostname text, port label and port
		// text), with zero margins so it lines up with the surrounding widgets.
		TransComposite hostPort = new TransComposite("hostport",
				getContextProvider().getContext( IShellBrandingContext.class ),
				container);
		hostPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		hostPort.setLayout(layout);

		hostnameText = new Text(hostPort, SWT.SINGLE | SWT.BORDER);
		GridData hostData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		hostData.horizontalIndent = 6;
		hostnameText.setLayoutData(hostData);

		hostNameErrorDecorator = new ControlDecoration(hostnameText, SWT.LEFT | SWT.TOP );

		// port
		getToolkit().createLocalizedMessageLabel(hostPort, 
				ConfigurePulseServerKeys.PORT_LABEL)
			.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		portText = new Text(hostPort, SWT.BORDER | SWT.RIGHT);
		getToolkit().adaptFont(portText);
		GridData portData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The port field is sized to the text extent of " 65535", wide enough for the largest
		// valid port plus a leading space.
		portData.widthHint = getToolkit().getTextExtent(" 65535", portText).x;
		portData.horizontalIndent = 6;
		portText.setLayoutData(portData);
		portText.addVerifyListener( new NaturalNumberVerifier() );
		
		portErrorDecorator = new ControlDecoration(portText, SWT.LEFT | SWT.TOP );
		if (updateSiteOptimization) {
			
			TransLabel optimizeUpdateSitesLabel = getToolkit().createLocalizedMessageLabel(container, ConfigurePulseServerKeys.OPTIMIZE_MESSAGE);
			GridData optimizeUpdateSitesLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			optimizeUpdateSitesLabelData.verticalIndent = 8;
			optimizeUpdateSitesLabel.setLayoutData(optimizeUpdateSitesLabelData);

			optimizeUpdateSitesButton = getToolkit().createLocalizedCheckbox("optimizesites", container, ConfigurePulseServerKeys.OPTIMIZE_UPDATES); //$NON-NLS-1$ 
			GridData optimizeUpdateSitesButtonData = new GridData(SWT.LEFT, SWT.TOP, true, true, 2, 1);
			// The checkbox gets a vertical indent of 4 pixels except on macOS, where it gets none.
			if(!Platform.getOS().equals(Platform.OS_MACOSX))
				optimizeUpdateSitesButtonData.verticalIndent = 4;
			else
				optimizeUpdateSitesButtonData.verticalIndent = 0;
			
			optimizeUpdateSitesButton.setLayoutData(optimizeUpdateSitesButtonData);
		}
		
		IUnexpectedErrorContext errors = getContextProvider().getContext( 
				IUnexpectedErrorContext.class );
		// A pending error description is shown once and then cleared, so a later page built from
		// the same context does not show it again.
		if (errors.getSimpleErrorDescription() != null) {
			TransComposite errorComposite = new TransComposite("errors",
					getContextProvider().getContext( IShellBrandingContext.class ),
					container);
			errorComposite.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 ) );
			layout = new GridLayout( 2, false );
			layout.marginWidth = 0;
			errorComposite.setLayout( layout );
			
			getToolkit().createLocalizedImageLabel( errorComposite, CommonServerVerificationKeys.ERROR_IMAGE )
				.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
			
			getToolkit().createDirectLabel( errorComposite, errors.getSimpleErrorDescription() )
				.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

			errors.setSimpleErrorDescription( null );			
		}
		
		IPulseServerSettingsContext settings = getContextProvider().getContext( 
				IPulseServerSettingsContext.class );

		// The host name falls back from the saved setting to the local hostname context; if both
		// are null the field stays empty.
		String hostname = settings.getHostname();
		if (hostname == null)
			hostname = getContextProvider().getContext(ILocalHostnameContext.class).getHostname();
		if (hostname != null)
			hostnameText.setText( hostname );
		
		// The port follows the same pattern, falling back to the configured DEFAULT_PORT value.
		Integer port = settings.getPort();
		if (port == null)
			port = getContextProvider().getContext( IConfigurationContext.class ).get(
					ConfigurePulseServerKeys.DEFAULT_PORT);
		if (port != null)
			portText.setText(String.valueOf(port));
		
		Boolean optimizeUpdate = settings.isOptimizeUpdates();
		// With no saved choice, the checkbox starts selected.
		if (optimizeUpdateSitesButton != null && optimizeUpdate == null)
			optimizeUpdateSitesButton.setSelection(true);
		else if (optimizeUpdateSitesButton != null)
			optimizeUpdateSitesButton.setSelection(optimizeUpdate);
		
		// One shared listener, built with the page's container, is attached to both fields so it
		// is notified on every edit of either one.
		ModifyListener modifyListener = new UpdateButtonsModifyListener( getContainer() );
		portText.addModifyListener(modifyListener);
		hostnameText.addModifyListener(modifyListener);
		
		directoryText.setFocus();
	}

	protected void initializeTraverseListener() {
		// Traversal in the port field is handed to GoForwardTraverseListener along with this page,
		// so that key handling is tied to the last field.
		portText.addTraverseListener( new AbstractDirectorySelectionPage.GoForwardTraverseListener( this ) );
	}

	private void setErrorDecorator(ControlDecoration dec, String msg ) {
		// A null message hides the decoration; otherwise it shows the standard JFace error image
		// with the message as its description.
		if ( msg == null ) {
			dec.hide();
		}
		else {
			dec.setDescriptionText( msg );
			dec.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage());
			dec.show();
		}
	}

}
