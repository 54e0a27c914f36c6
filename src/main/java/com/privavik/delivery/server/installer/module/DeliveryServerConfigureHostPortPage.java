/*
 * Collects and checks the host name and port for the delivery server on an installer page. Each
 * edit runs quick local checks: regular expressions for the host and a range check for the port.
 * These mark the fields with error or warning decorations and enable or disable the buttons. Going
 * forward may first ask the user to confirm a name that is not an FQDN. A background ValidateJob
 * then listens on the port and sends random bytes to hostname:port to prove the host reaches this
 * machine. It posts the outcome back to the UI thread, which either stores the settings and
 * advances or shows the error. The flags validating, validated, fqdnDialogOpen and
 * shouldProceedWithNonFQDN link these steps across calls.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.AcceptIncomingDataJob;
import com.privavik.pulse.installer.server.delivery.common.ServerDialogBrandingProvider;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.CommonServerVerificationKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigurePulseServerKeys;
import com.privavik.pulse.installer.server.delivery.module.NaturalNumberVerifier;
import com.privavik.pulse.installer.server.delivery.processor.CheckPulseServerConfigurationKeys;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeliveryServerConfigureHostPortPage extends TitledContentPage {
	/**
	 * One label with no dots: it starts and ends with a letter or digit and may have hyphens
	 * inside, so "my-host" matches but "-host" and "host-" do not.
	 */
	private static final String HOSTNAME_REGEX = "([a-zA-Z0-9]{1}([a-zA-Z0-9\\-]*[a-zA-Z0-9])*)";
	private static final String FQDN_REGEX = "^([a-zA-Z0-9]{1}([a-zA-Z0-9\\-]*[a-zA-Z0-9])*)(\\.[a-zA-Z0-9]{1}([a-zA-Z0-9\\-]*[a-zA-Z0-9])*)*(\\.[a-zA-Z]{1}([a-zA-Z0-9\\-]*[a-zA-Z0-9])*)\\.?$";
	private static final String IP_REGEX = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
	private Text hostnameText;
	private Text portText;
	private ControlDecoration hostNameErrorDecorator;
	private ControlDecoration portErrorDecorator;
	/**
	 * True from the moment a ValidateJob is scheduled until PostValidationRunnable reports a
	 * failure; while set, going back and completing are refused.
	 */
	private boolean validating;
	private TransWorkIndicator workIndicator;
	private TransComposite errorComposite;
	private TransLabel errorMessage;
	private TransLabel errorImage;
	private Composite messageComposite;
	private StackLayout stackLayout;
	/**
	 * Set only after a network check succeeds, and cleared on any edit, so goForward skips the job
	 * only for inputs already proven.
	 */
	private boolean validated = false;
	private boolean inputsAreSet = false;
	/**
	 * Guards goForward against re-entry while the modal FQDN confirmation is showing.
	 */
	private boolean fqdnDialogOpen = false;
	/**
	 * Records that the user accepted a non-FQDN host, so a later goForward for the same text does
	 * not ask again.
	 */
	private boolean shouldProceedWithNonFQDN = false;

	/**
	 * Thrown when the bytes received by the listening side differ from those sent.
	 */
	public class CorruptedDataException extends Exception {
		private static final long serialVersionUID = 300737711802036568L;

	}

	/**
	 * Thrown when every address the host name resolves to is a loopback address.
	 */
	public class LoopbackInvalidException extends Exception {
		private static final long serialVersionUID = 157730777348473161L;

	}

	public class HostnameIsNotLocalException extends Exception {
		private static final long serialVersionUID = -7369421594359875928L;

	}

	/**
	 * Wraps an error reported by the accepting job; it is not an IOException, so the connect catch
	 * does not rewrap it.
	 */
	public class FailedToListenException extends Exception {
		private static final long serialVersionUID = -7755502327663299615L;

		public FailedToListenException(IOException error) {
			super(error);
		}
	}

	/**
	 * Wraps an IOException raised while connecting to or writing to the host.
	 */
	public class FailedToConnectException extends Exception {
		private static final long serialVersionUID = -4079013338050604067L;

		public FailedToConnectException(IOException error) {
			super(error);
		}
	}

	/**
	 * Applies a ValidateJob outcome on the UI thread, since the job runs off it and cannot touch
	 * widgets directly.
	 */
	public class PostValidationRunnable implements Runnable {
		private final String hostName;
		private final String port;
		private final Exception exception;

		public PostValidationRunnable(String hostName, String port, Exception exception) {
			this.hostName = hostName;
			this.port = port;
			this.exception = exception;
		}

		public void run() {
			if (exception == null) {
				// Succeeded - continue on.
				IPulseServerSettingsContext pulseServerContext = getContextProvider().getContext(
						IPulseServerSettingsContext.class);
				// The port text passed validatePort before the job started and the field was
				// disabled, so it holds an in-range number.
				pulseServerContext.setPort(Integer.parseInt(port));
				pulseServerContext.setHostname(hostName);
				pulseServerContext.setOptimizeUpdates(false);
				// Set before asking the container to advance, so the next goForward call returns
				// next instead of starting another job.
				validated = true;
				workIndicator.setWorking(false);
				getContainer().goForward();
			} else {
				// Re-enables the fields that goForward disabled, so the user can correct the
				// input.
				portText.setEnabled(true);
				hostnameText.setEnabled(true);
				workIndicator.setWorking(false);
				// Switches the stack from the spinner to the message panel; the forced deep layout
				// makes the new text size correctly.
				stackLayout.topControl = messageComposite;
				errorMessage.setText(getErrorMessage(exception));
				errorMessage.setVisible(true);
				errorImage.setVisible(true);
				errorComposite.getParent().layout(true, true);
				validating = false;
				getContainer().updateButtons();
			}
		}

	}

	/**
	 * Performs the network round trip off the UI thread. The outcome is kept in exception, where
	 * null means success, and is always handed to PostValidationRunnable.
	 */
	private class ValidateJob extends Job {
		private final String hostName;
		private final String port;
		private ServerSocket serverSocket;
		private Exception exception;

		public ValidateJob(String hostName, String port) {
			super("Validating host");
			this.hostName = hostName;
			this.port = port;
		}

		public Exception getException() {
			return exception;
		}

		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Clears an error shown by an earlier attempt and brings back the spinner; this
				// runs only if the error image is still visible.
				hostnameText.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (errorImage.isVisible()) {
							errorMessage.setVisible(false);
							errorImage.setVisible(false);
							stackLayout.topControl = workIndicator;
							workIndicator.setWorking(true);
							workIndicator.setVisible(true);
							errorComposite.getParent().layout(true, true);
						}
					}
				});
				try {
					// Throws UnknownHostException for a name that cannot be resolved, which
					// getErrorMessage reports as an invalid host name.
					InetAddress[] addr = InetAddress.getAllByName(hostName);
					boolean foundNonLoopbackAddress = false;
					for (InetAddress address : addr) {
						if (!address.isLoopbackAddress()) {
							foundNonLoopbackAddress = true;
							break;
						}
					}

					if (!foundNonLoopbackAddress)
						throw new LoopbackInvalidException();
					Integer portNumber = Integer.parseInt(port);
					// Binding to a port already in use throws an IOException here; it is outside
					// the connect catch, so it reaches getErrorMessage unwrapped and reads as port
					// in use.
					serverSocket = new ServerSocket(portNumber.intValue());
					// The accepting job must be scheduled before connecting, so a listener is
					// running when the connection arrives.
					AcceptIncomingDataJob job = new AcceptIncomingDataJob(serverSocket);
					job.schedule();
					byte[] data = generateRandomData();
					Socket socket = null;
					DataOutputStream out = null;
					try {
						final InetSocketAddress socketAddress = new InetSocketAddress(hostName, portNumber.intValue());
						socket = new Socket();
						// Waits at most 20000 ms (20 s) for the connection before failing with an
						// IOException.
						socket.connect(socketAddress, 20000);
						out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
						// The length is sent as a 4-byte int ahead of the payload and flushed
						// first; here that is 2097152.
						out.writeInt(data.length);
						out.flush();
						out.write(data);
						out.flush();
						// Blocks until the accepting job ends, so its error and received data are
						// final before they are compared.
						job.join();
						if (job.getError() != null) {
							throw new FailedToListenException(job.getError());
						}
						if (!Arrays.equals(data, job.getData())) {
							throw new CorruptedDataException();
						}
					} catch (IOException e) {
						throw new FailedToConnectException(e);
					} finally {
						if (out != null) {
							out.close();
						}
						if (socket != null) {
							socket.close();
						}
					}
				} catch (Exception e) {
					exception = e;
				} finally {
					// Closing the listener in finally releases the port whatever the outcome; a
					// failed close is caught by the outer try.
					if (serverSocket != null) {
						serverSocket.close();
					}
				}
			} catch (Exception e) {
				exception = e;
			}
			hostnameText.getDisplay().asyncExec(new PostValidationRunnable(hostName, port, getException()));
			// Always reports OK to the job framework; success or failure is carried to the UI only
			// through the posted runnable.
			return Status.OK_STATUS;
		}

		private byte[] generateRandomData() {
			// 2 * 1024 * 1024 = 2097152 random bytes, enough that a wrong or truncated transfer
			// fails the comparison.
			int size = 2 * 1024 * 1024;
			Random random = new Random();
			byte buffer[] = new byte[size];
			random.nextBytes(buffer);
			return buffer;
		}
	}

	/**
	 * Any edit to either field drops both the earlier network result and the FQDN consent, then
	 * rechecks the inputs.
	 */
	public class ValidateModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			validated = false;
			shouldProceedWithNonFQDN = false;
			validateInputs();
		}
	}

	/**
	 * Maps a validation failure to its localized text. UnknownHostException is tested before
	 * IOException because it is a subclass. Any other type, such as CorruptedDataException or
	 * NumberFormatException, gets the generic text.
	 */
	private String getErrorMessage(Exception e) {
		IConfigurationContext context = getContextProvider().getContext(IConfigurationContext.class);
		String message;
		if (e instanceof UnknownHostException) {
			message = context.get(CheckPulseServerConfigurationKeys.ERROR_INVALID_HOSTNAME);
		} else if (e instanceof FailedToConnectException) {
			message = context.get(CheckPulseServerConfigurationKeys.ERROR_UNABLE_CONNECT_HOSTNAME);
		} else if (e instanceof LoopbackInvalidException) {
			message = context.get(CheckPulseServerConfigurationKeys.ERROR_LOCALHOST_INVALID);
		} else if (e instanceof HostnameIsNotLocalException) {
			message = context.get(CheckPulseServerConfigurationKeys.ERROR_HOSTNAME_IS_NOT_LOCAL);
		} else if (e instanceof IOException) {
			message = context.get(CheckPulseServerConfigurationKeys.ERROR_PORT_IN_USE);
		} else {
			message = "Unknown Error";
		}
		return message;
	}

	public DeliveryServerConfigureHostPortPage() {
		super(ConfigurePulseServerKeys.TITLE);
	}

	/**
	 * Back is blocked while a job runs, because PostValidationRunnable still updates this page's
	 * widgets.
	 */
	public boolean canGoBack() {
		if (validating)
			return false;
		return true;
	}

	/**
	 * Complete only when the local checks pass and no network check is running.
	 */
	public boolean isComplete() {
		if (inputsAreSet && !validating)
			return true;
		return false;
	}

	/**
	 * Uses &= rather than && so validatePort runs, and updates its decoration, even when the host
	 * name is invalid. Buttons are refreshed only when the overall state changes.
	 */
	private boolean validateInputs() {
		boolean before = inputsAreSet;
		boolean b = validateHostName();
		b &= validatePort();
		inputsAreSet = b;
		if (before != inputsAreSet) {
			getContainer().updateButtons();
		}
		return inputsAreSet;
	}

	private boolean validateHostName() {
		String error = null;
		if (getHostname().length() == 0) {
			IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
			error = config.get(ConfigurePulseServerKeys.ERROR_HOST_NAME_REQUIRED);
		}
		// An empty name fails all three patterns, so the generic message below replaces the
		// required-field message.
		boolean valid = isIP() || isFQDN() || isHostname();
		if (!valid) {// yes, I realize this is redundant
			error = "You must specify a hostname, IP address, or fully-qualified domain name (FQDN).";
		}
		// The same decoration shows both errors and warnings: the error call first sets or hides
		// it, then a warning may replace it only when there is no error.
		setErrorDecorator(hostNameErrorDecorator, error);
		if (error == null) {
			// An IP passes but gets a warning. A single-label name gets the FQDN recommendation.
			// Only an FQDN clears the decoration.
			if (isIP()) {
				setWarningDecorator(hostNameErrorDecorator, "An FQDN can have advantages over an IP address for your server.");
			} else if (!isFQDN()) {
				setWarningDecorator(hostNameErrorDecorator, "It is recommended to use a fully-qualified domain name (FQDN).");
			} else {
				setWarningDecorator(hostNameErrorDecorator, null);
			}
		}
		if (error == null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isIP() {
		boolean value = false;
		String hostname = getHostname();
		if (hostname != null) {
			value = Pattern.matches(IP_REGEX, hostname);
		}
		return value;
	}

	private boolean isHostname() {
		boolean value = false;
		String hostname = getHostname();
		if (hostname != null) {
			value = Pattern.matches(HOSTNAME_REGEX, hostname);
		}
		return value;
	}

	private boolean isFQDN() {
		boolean value = false;
		String hostname = getHostname();
		if (hostname != null) {
			value = Pattern.matches(FQDN_REGEX, hostname);
		}
		return value;
	}

	private void setWarningDecorator(ControlDecoration decoration, String message) {
		if (message == null) {
			decoration.hide();
		} else {
			decoration.setDescriptionText(message);
			FieldDecoration dec = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING);
			decoration.setImage(dec.getImage());
			decoration.show();
		}
	}

	private String getHostname() {
		return hostnameText.getText().trim();
	}

	private boolean validatePort() {
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
		String error = null;
		// Ports below 1025 are allowed only for a service install; for example, 80 is out of range
		// otherwise, and 65536 is always out of range.
		int minPort = installAsService() ? 1 : 1025;
		String minPortString = String.valueOf(minPort);
		String port = getPort();
		if (port.length() == 0) {
			error = MessageFormat.format(config.get(ConfigurePulseServerKeys.ERROR_PORT_REQUIRED), minPortString);
		} else {
			try {
				int portNumber = Integer.parseInt(port);
				if (portNumber < minPort || portNumber > 65535) {
					error = MessageFormat.format(config.get(ConfigurePulseServerKeys.ERROR_PORT_OUT_OF_RANGE), minPortString);
				}
			} catch (NumberFormatException e) {
				// only digits get in, so this is a number beyond the int range
				error = MessageFormat.format(config.get(ConfigurePulseServerKeys.ERROR_PORT_OUT_OF_RANGE), minPortString);
			}
		}
		setErrorDecorator(portErrorDecorator, error);
		if (error == null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean installAsService() {
		IDeliveryInstallOptionsContext optionsContext = getContextProvider().getContext(
				IDeliveryInstallOptionsContext.class);
		return optionsContext.isInstallAsService();
	}

	private String getPort() {
		return portText.getText().trim();
	}

	/**
	 * Returns null to stay on the page. That happens when the confirmation is cancelled, when
	 * local checks fail, or while the network job starts. Only a validated input returns next.
	 */
	public SequenceResult goForward() {
		if (fqdnDialogOpen) {
			return null;
		}
		if (!isFQDN() && !shouldProceedWithNonFQDN) {
			// warn the user about not using the FQDN and ask if they'd like to
			// continue or go back
			IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
			Shell shell = getContainer().getShell();
			Display display = shell.getDisplay();
			// The dialog is shown only if the display is still usable; otherwise this skips
			// straight to the validation steps.
			if (display != null && !display.isDisposed()) {
				fqdnDialogOpen = true;
				ShowFQDNWarningDialog confirmRunnable = null;
				try {
					confirmRunnable = new ShowFQDNWarningDialog(shell, config, isIP());
					// syncExec blocks until the user closes the modal dialog, so the result can be
					// read right after.
					display.syncExec(confirmRunnable);
				} finally {
					// Reset in finally so an exception from the dialog cannot leave goForward
					// refusing every later call.
					fqdnDialogOpen = false;
				}

				if (confirmRunnable != null && !confirmRunnable.isResult()) {
					return null;
				}
				shouldProceedWithNonFQDN = true;
			}
		}
		if (validated)
			return SequenceResult.createNext();
		else {
			if (!validateInputs())
				return null;
			// The fields are disabled so the values being checked cannot change until
			// PostValidationRunnable re-enables them.
			portText.setEnabled(false);
			hostnameText.setEnabled(false);
			ValidateJob vj = new ValidateJob(getHostname(), getPort());
			stackLayout.topControl = workIndicator;
			workIndicator.setWorking(true);
			errorComposite.getParent().layout(true, true);
			// Set before updateButtons so the refreshed buttons already reflect the running job.
			validating = true;
			getContainer().updateButtons();
			vj.schedule();
			return null;
		}
	}

	/**
	 * Runs on the UI thread to open the FQDN confirmation; result stays false unless the user
	 * confirms.
	 */
	private final class ShowFQDNWarningDialog implements Runnable {
		private final Shell shell;
		private final IConfigurationContext configuration;
		private boolean result;

		private ShowFQDNWarningDialog(Shell shell, IConfigurationContext configuration, boolean isIp) {
			this.shell = shell;
			this.configuration = configuration;
		}

		public void run() {
			String confirmMessage;
			// The message is chosen by the current text: a valid IP gets the FQDN-versus-IP
			// wording, and any other non-FQDN gets the general FQDN wording.
			if (isIP()) {
				confirmMessage = configuration.get(ConfigurePulseServerKeys.WARNING_HOST_NAME_FQDN_VS_IP_MESSAGE);
			} else {
				confirmMessage = configuration.get(ConfigurePulseServerKeys.WARNING_HOST_NAME_FQDN_MESSAGE);
			}
			result = TransMessageDialog.openConfirm(new ServerDialogBrandingProvider(configuration), shell,
					configuration.get(ConfigurePulseServerKeys.WARNING_HOST_NAME_FQDN_TITLE), confirmMessage);
		}

		public boolean isResult() {
			return result;
		}
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * Builds the form and fills it from saved settings. The host and port fields share a
	 * three-column row with the port label. An area below uses a StackLayout to swap between the
	 * work indicator and the error message.
	 */
	protected void createBodyContents(Composite parent) {
		TransComposite composite = new TransComposite("body", getContextProvider().getContext(
				IShellBrandingContext.class), parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// create the welcome message
		TransLabel welcomeLabel = getToolkit().createLocalizedMessageLabel(composite, ConfigurePulseServerKeys.MESSAGE);
		welcomeLabel.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false, 2, 1));
		getToolkit().adjustForFullWidth(welcomeLabel);

		TransLabel serverLabel = getToolkit().createLocalizedMessageLabel(composite, ConfigurePulseServerKeys.SERVER_IDENTIFICATION_MESSAGE);
		serverLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

		TransLabel hostNameLabel = getToolkit().createLocalizedMessageLabel(composite, ConfigurePulseServerKeys.HOST_NAME_LABEL);
		hostNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		TransComposite hpcomposite = new TransComposite("hostport", getContextProvider().getContext(
				IShellBrandingContext.class), composite);
		hpcomposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		hpcomposite.setLayout(layout);

		hostnameText = new Text(hpcomposite, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		gd.horizontalIndent = 6;
		getToolkit().adaptFont(hostnameText);
		hostnameText.setLayoutData(gd);
		hostNameErrorDecorator = new ControlDecoration(hostnameText, SWT.LEFT | SWT.TOP);

		TransLabel portLabel = getToolkit().createLocalizedMessageLabel(hpcomposite, ConfigurePulseServerKeys.PORT_LABEL);
		portLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		portText = new Text(hpcomposite, SWT.RIGHT | SWT.BORDER);
		getToolkit().adaptFont(portText);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// Sized to fit " 65535", the widest valid port, with a little padding.
		gd.widthHint = getToolkit().getTextExtent(" 65535", portText).x;
		gd.horizontalIndent = 6;
		portText.setLayoutData(gd);
		portText.addVerifyListener(new NaturalNumberVerifier());
		portErrorDecorator = new ControlDecoration(portText, SWT.LEFT | SWT.TOP);

		errorComposite = new TransComposite("error", getContextProvider().getContext(
				IShellBrandingContext.class), composite);
		errorComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		stackLayout = new StackLayout();
		errorComposite.setLayout(stackLayout);
		workIndicator = new TransWorkIndicator(getContextProvider().getContext(IShellBrandingContext.class),
				errorComposite, 32, 32, 2);
		workIndicator.setWorking(false);
		stackLayout.topControl = workIndicator;
		messageComposite = new TransComposite("message", getContextProvider().getContext(
				IShellBrandingContext.class), errorComposite);
		messageComposite.setLayout(new GridLayout(2, false));
		errorImage = getToolkit().createLocalizedImageLabel(messageComposite, CommonServerVerificationKeys.ERROR_IMAGE);
		errorImage.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		errorImage.setVisible(false);
		errorMessage = getToolkit().createDirectLabel(messageComposite, "");
		errorMessage.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		errorMessage.setVisible(false);
		// Fill settings
		IPulseServerSettingsContext pulseServerContext = getContextProvider().getContext(
				IPulseServerSettingsContext.class);
		String hostname = pulseServerContext.getHostname();
		// Saved settings take priority, and the configured default port is used only when none is
		// stored.
		if (hostname != null) {
			hostnameText.setText(hostname);
		}
		Integer port = pulseServerContext.getPort();
		if (port == null) {
			IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
			port = configuration.get(ConfigurePulseServerKeys.DEFAULT_PORT);
		}
		if (port != null) {
			portText.setText(String.valueOf(port));
		}
		// The listeners are added after the fields are pre-filled, so filling them does not count
		// as a user edit.
		hostnameText.addModifyListener(new ValidateModifyListener());
		portText.addModifyListener(new ValidateModifyListener());
		// Deferred so the first validation runs only after the whole page has been built and laid
		// out.
		parent.getDisplay().asyncExec(new ValidateRunnable());
	}

	public class ValidateRunnable implements Runnable {

		public void run() {
			validateInputs();
		}
	}

	/**
	 * Mirrors setWarningDecorator but with the standard error image; a null message hides the
	 * decoration.
	 */
	private void setErrorDecorator(ControlDecoration decoration, String message) {
		if (message == null) {
			decoration.hide();
		} else {
			decoration.setDescriptionText(message);
			FieldDecoration dec = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			decoration.setImage(dec.getImage());
			decoration.show();
		}
	}

}
