/*
 * Builds a two-column form with a message, a directory field and a Browse button, keeps the
 * trimmed field text in location, and checks that location on every isComplete and goForward.
 * validate runs its checks in a fixed order and the first error wins. It looks for a warning only
 * when there is no error and refreshes both decorations every time. Only goForward writes the
 * directory to the context, so nothing is stored while the path fails a check. Return in the field
 * runs the same isComplete before moving on.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * Asks for the installation directory and stores it in IBaseDirectoryContext on Next. Subclasses
 * add rows below the directory in the two-column area and choose the suggested location.
 */
public abstract class AbstractDirectorySelectionPage extends TitledContentPage {

	/**
	 * Protected so subclasses can read or set the field; edits reach location through the modify
	 * listener.
	 */
	protected TransText directoryText;
	/**
	 * Empty until createBodyContents copies the suggestion in.
	 */
	private String location = "";
	/**
	 * The error sits at the field's top left and the warning at its bottom left; validate shows at
	 * most one of them at a time.
	 */
	private ControlDecoration error;
	private ControlDecoration warning;

	protected AbstractDirectorySelectionPage(TextKey title) {
		super(title);
	}

	/** The directory offered first, or null for an empty field. */
	protected abstract File getSuggestedLocation();

	@Override
	protected void createBodyContents(Composite body) {
		File suggested = getSuggestedLocation();
		// The absolute form of the suggestion, so even a relative suggestion passes the
		// absolute-path check.
		location = suggested == null ? "" : suggested.getAbsolutePath();
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);

		Composite container = new TransComposite("directory", getToolkit().getBranding(), body);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TransLabel message = getToolkit().createLocalizedMessageLabel(container, DirectorySelectionKeys.MESSAGE);
		message.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		getToolkit().adjustForFullWidth(message);
		getToolkit().createLocalizedMessageLabel(container, DirectorySelectionKeys.DIRECTORY)
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		directoryText = new TransText("directory", getToolkit().getBranding(), container, SWT.NONE);
		getToolkit().adaptFont(directoryText);
		directoryText.setText(location);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 100;
		textData.horizontalIndent = 6;
		directoryText.setLayoutData(textData);
		error = new ControlDecoration(directoryText, SWT.TOP | SWT.LEFT);
		warning = new ControlDecoration(directoryText, SWT.BOTTOM | SWT.LEFT);
		// Every edit stores the trimmed text, so leading or trailing spaces never reach validate
		// or the context.
		directoryText.addModifyListener(e -> {
			location = directoryText.getText().trim();
			getContainer().updateButtons();
		});

		Button browse = new Button(container, SWT.PUSH);
		browse.setText(configuration.get(DirectorySelectionKeys.BROWSE));
		getToolkit().adaptFont(browse);
		browse.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		browse.addListener(SWT.Selection, e -> {
			DirectoryDialog dialog = new DirectoryDialog(getContainer().getShell());
			dialog.setMessage(configuration.get(DirectorySelectionKeys.BROWSE_MESSAGE));
			// An empty location leaves the dialog at its default folder; a cancelled dialog
			// returns null and changes nothing.
			if (!location.isEmpty()) {
				dialog.setFilterPath(location);
			}
			String chosen = dialog.open();
			if (chosen != null) {
				directoryText.setText(chosen);
			}
		});

		createExtraControls(container);
		initializeTraverseListener();
	}

	/** Hook for rows below the directory; the composite has two columns. */
	protected void createExtraControls(Composite container) {
	}

	protected void initializeTraverseListener() {
		directoryText.addTraverseListener(new GoForwardTraverseListener(this));
	}

	/** Checks the directory, shows the error or warning beside it and returns whether it is usable. */
	protected boolean validate() {
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		File dir = new File(location);
		String path = dir.getPath();
		TextKey errorKey = null;
		TextKey warningKey = null;
		// Empty text gives an empty path, caught first so later checks never see it.
		if (path.isEmpty()) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_MISSING;
		} else if ("win32".equals(Platform.getOS()) && path.length() <= 3) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_ROOT;
		} else if (!dir.isAbsolute()) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_NOT_ABSOLUTE;
		} else if (dir.exists() && !dir.isDirectory()) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_IS_FILE;
		} else if (!canCreate(dir)) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID;
		} else if (path.indexOf('%') >= 0) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_INVALID_CHARACTERS;
		} else if (path.matches(".*[#!?\"].*")) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_CHARS_NOT_VALID;
		} else if (isI18N(path) && Boolean.TRUE.equals(configuration.get(DirectorySelectionKeys.I18N_LOCATION_FATAL_ERROR))) {
			errorKey = DirectorySelectionKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS;
		} else if (dir.isDirectory() && dir.list() != null && dir.list().length > 0) {
			warningKey = DirectorySelectionKeys.WARNING_LOCATION_NOT_EMPTY;
		} else if (Boolean.TRUE.equals(configuration.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS_ENABLED))
				&& path.indexOf('.') >= 0) {
			warningKey = DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS;
		}
		decorate(error, errorKey == null ? null : configuration.get(errorKey), FieldDecorationRegistry.DEC_ERROR);
		decorate(warning, warningKey == null ? null : configuration.get(warningKey), FieldDecorationRegistry.DEC_WARNING);
		// Warnings never block; only an error makes the page incomplete.
		return errorKey == null;
	}

	/** A missing directory is creatable when its nearest existing ancestor is a writable directory. */
	private static boolean canCreate(File dir) {
		// Walks up to the first ancestor that exists; for /opt/app/new with only /opt present,
		// /opt must be a writable directory. An existing directory is checked itself.
		File existing = dir.getAbsoluteFile();
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		return existing != null && existing.isDirectory() && Files.isWritable(existing.toPath());
	}

	private static boolean isI18N(String path) {
		for (char c : path.toCharArray()) {
			// Any char at 256 or above, or any control character such as a tab, counts.
			if (c >= 256 || Character.isISOControl(c)) {
				return true;
			}
		}
		return false;
	}

	private static void decorate(ControlDecoration decoration, String text, String kind) {
		// Null text hides the decoration; otherwise its text and the registry's standard error or
		// warning image are set before it is shown.
		if (text == null) {
			decoration.hide();
		} else {
			decoration.setDescriptionText(text);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(kind).getImage());
			decoration.show();
		}
	}

	public boolean isComplete() {
		// Validates on every call, so the decorations are refreshed as a side effect.
		return validate();
	}

	/** Null while the directory is not usable. */
	public SequenceResult goForward() {
		if (!validate()) {
			return null;
		}
		// Stored only after a passing validate, as a new File of the trimmed text.
		getContextProvider().getContext(IBaseDirectoryContext.class).setBaseDirectory(new File(location));
		return SequenceResult.createNext();
	}

	/** Return moves on, once the key event is over, if the page is complete by then. */
	public static class GoForwardTraverseListener implements TraverseListener {

		private final AbstractDirectorySelectionPage page;

		public GoForwardTraverseListener(AbstractDirectorySelectionPage page) {
			this.page = page;
		}

		public void keyTraversed(TraverseEvent event) {
			if (event.detail == SWT.TRAVERSE_RETURN) {
				// Runs after the key event has finished, then checks completeness again before
				// calling the container's goForward.
				event.widget.getDisplay().asyncExec(() -> {
					if (page.isComplete()) {
						page.getContainer().goForward();
					}
				});
			}
		}
	}
}
