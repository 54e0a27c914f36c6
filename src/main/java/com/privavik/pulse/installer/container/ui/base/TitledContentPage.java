/*
 * Base class for installer pages. bind stores the container, module and toolkit. createControl
 * then builds a borderless one-column composite with a wrapping banner-font title over a body that
 * subclasses fill. The navigation defaults allow cancel, allow back except on the sequence's first
 * step, and return a back result.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page with a configured title above a one-column body. The container binds the page before
 * any page code runs and then builds it once.
 */
public abstract class TitledContentPage implements IContentPage {

	/**
	 * Configuration key of the title; its text is read when the control is built, not here.
	 */
	private final TextKey title;
	private IGUIContainer container;
	private Module module;
	private PageToolkit toolkit;

	protected TitledContentPage(TextKey title) {
		this.title = title;
	}

	/**
	 * Must run before createControl or any getter that reaches the module, because these fields
	 * stay null until then.
	 */
	public void bind(IGUIContainer container, Module module, PageToolkit toolkit) {
		this.container = container;
		this.module = module;
		this.toolkit = toolkit;
	}

	public Control createControl(Composite parent) {
		// No margins, and 12 pixels between the title and the body.
		Composite page = new TransComposite("page", toolkit.getBranding(), parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 12;
		page.setLayout(layout);

		TransLabel titleLabel = new TransLabel("title", page, SWT.WRAP);
		// A missing title text gives an empty label rather than a failure.
		String text = getContextProvider().getContext(IConfigurationContext.class).get(title);
		titleLabel.setText(text == null ? "" : text);
		titleLabel.setFont(JFaceResources.getBannerFont());
		// Full width makes the title wrap at the toolkit's page width instead of widening the
		// page.
		toolkit.adjustForFullWidth(titleLabel);

		Composite body = new TransComposite("body", toolkit.getBranding(), page);
		GridLayout bodyLayout = new GridLayout(1, false);
		bodyLayout.marginWidth = 0;
		bodyLayout.marginHeight = 0;
		body.setLayout(bodyLayout);
		// The body takes all the remaining space under the title, in both directions.
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Runs after the title exists, so the subclass controls sit below it.
		createBodyContents(body);
		return page;
	}

	protected abstract void createBodyContents(Composite body);

	public boolean canCancel() {
		return true;
	}

	public boolean canGoBack() {
		// Asks the module's sequence machine, so the first step of a sequence has no back.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/** Null keeps the container's own label for the forward button. */
	public String getForwardText() {
		return null;
	}

	protected IGUIContainer getContainer() {
		return container;
	}

	protected Module getModule() {
		return module;
	}

	protected IScopedContextProvider getContextProvider() {
		// Each call goes through the module, which bind must already have set.
		return module.getContextProvider();
	}

	protected PageToolkit getToolkit() {
		return toolkit;
	}

	protected SequenceResult createJumpResult(String label) {
		return module.createJumpResult(label);
	}

	protected boolean isMac() {
		// Compares the OS string that the Eclipse runtime reports with its macOS constant.
		return Platform.OS_MACOSX.equals(Platform.getOS());
	}
}
