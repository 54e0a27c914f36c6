/*
 * Shows one GUI page listing every applicable licence and holds the sequence until the user moves
 * on. run puts a LicensePage into the GUI container and returns what the container's waitForModule
 * reports. The page reads the licences from IApplicableLicensesContext when its body is built, and
 * its checkbox drives isComplete.
 */
package com.privavik.pulse.installer.module.ui.license;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the applicable licences; Next needs the user to accept them.
 */
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IApplicableLicensesContext.class, IConfigurationContext.class })
@ConfigurationConsumer(LicenseKeys.class)
public class LicenseModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new LicensePage());
		return container.waitForModule();
	}

	private static class LicensePage extends TitledContentPage {

		private TransCheckbox accept;

		LicensePage() {
			super(LicenseKeys.TITLE);
		}

		@Override
		protected void createBodyContents(Composite body) {
			getToolkit().adjustForFullWidth(getToolkit().createLocalizedMessageLabel(body, LicenseKeys.MESSAGE));
			StringBuilder licenses = new StringBuilder();
			for (License license : getContextProvider().getContext(IApplicableLicensesContext.class).getApplicableLicenses()) {
				// Licence texts are joined with a blank line between them, and a licence without
				// text adds an empty entry. With no licences the box stays empty.
				licenses.append(licenses.length() == 0 ? "" : "\n\n").append(license.getText() == null ? "" : license.getText());
			}
			Text text = new Text(body, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
			text.setText(licenses.toString());
			getToolkit().adaptFont(text);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = getToolkit().getMaximumContentsWidth();
			// The width comes from the toolkit's maximum contents width and the height hint is 200
			// pixels. The fill and grab settings let the box grow with the page.
			data.heightHint = 200;
			text.setLayoutData(data);
			accept = getToolkit().createLocalizedCheckbox("accept", body, LicenseKeys.ACCEPT);
			// Each toggle asks the container to update its buttons, so the page's completeness is
			// re-evaluated at once.
			accept.addListener(SWT.Selection, e -> getContainer().updateButtons());
		}

		/**
		 * Valid only after createBodyContents has created the checkbox. Before that, accept is
		 * null.
		 */
		public boolean isComplete() {
			return accept.getSelection();
		}

		public SequenceResult goForward() {
			return SequenceResult.createNext();
		}
	}
}
