/*
 * Holds progress as worked over total under the page's lock, maps it onto a bar from 0 to SCALE,
 * and hands every widget change to the SWT display thread with asyncExec. This matters because the
 * monitor calls arrive from another thread. canceled and cancelBlocked are volatile because they
 * are written and read on different threads. Widgets are created in createBodyContents, and
 * updates that come before that are dropped because display is still null.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.IProgressVisualization;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shows the progress of a module's processors: subtitle, description, a bar, the current task and
 * details. The page is the monitor the processors report to, from the sequence thread; it leaves
 * itself when the work ends, so it offers neither Back nor Next.
 */
public abstract class AbstractProgressPage extends TitledContentPage
		implements IProgressMonitor, IProgressVisualization, IBlockedCallback {

	/**
	 * Bar resolution: progress is shown in thousandths.
	 */
	private static final int SCALE = 1000;

	private final TextKey subtitle;
	private final TextKey description;
	private Display display;
	private ProgressBar bar;
	private Label task;
	private Label details;
	private volatile boolean canceled;
	private volatile boolean cancelBlocked;
	/**
	 * Starts at 1 so that an update before beginTask cannot divide by zero.
	 */
	private double total = 1;
	private double worked;
	/**
	 * The last value sent to the bar. An unchanged value is not sent again.
	 */
	private int shown;

	protected AbstractProgressPage(TextKey title, TextKey subtitle, TextKey description) {
		super(title);
		this.subtitle = subtitle;
		this.description = description;
	}

	@Override
	protected void createBodyContents(Composite body) {
		display = body.getDisplay();
		PageToolkit toolkit = getToolkit();
		Label heading = toolkit.createLocalizedMessageLabel(body, subtitle);
		toolkit.makeBold(heading);
		toolkit.adjustForFullWidth(heading);
		toolkit.adjustForFullWidth(toolkit.createLocalizedMessageLabel(body, description));
		bar = new ProgressBar(body, SWT.HORIZONTAL | SWT.SMOOTH);
		bar.setMaximum(SCALE);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.verticalIndent = 12;
		bar.setLayoutData(data);
		task = toolkit.createDirectLabel(body, "");
		toolkit.adjustForFullWidth(task);
		details = toolkit.createDirectLabel(body, "");
		toolkit.adjustForFullWidth(details);
	}

	/** The work normally runs here, in the sequence thread, while the page is shown. */
	protected SequenceResult execute(AbstractProgressModule module) {
		// The page serves as monitor, visualization and blocked callback at once.
		return module.runProcessors(this, this, this);
	}

	/** While blocked, the container offers no Cancel. */
	protected void setCancelBlocked(boolean blocked) {
		cancelBlocked = blocked;
		IGUIContainer container = getContainer();
		if (container != null) {
			container.updateButtons();
		}
	}

	public boolean canCancel() {
		return !cancelBlocked;
	}

	public boolean isComplete() {
		return false;
	}

	public boolean canGoBack() {
		return false;
	}

	public SequenceResult goForward() {
		return null;
	}

	public SequenceResult goBackward() {
		return null;
	}

	public void beginTask(String name, int totalWork) {
		synchronized (this) {
			// A zero or negative total is treated as 1.
			total = totalWork > 0 ? totalWork : 1;
			worked = 0;
		}
		setTaskName(name);
		update();
	}

	public void done() {
		synchronized (this) {
			// Fills the bar by setting worked to total, whatever was reported before.
			worked = total;
		}
		update();
	}

	public void internalWorked(double work) {
		synchronized (this) {
			worked += work;
		}
		update();
	}

	public void worked(int work) {
		internalWorked(work);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public void setTaskName(String name) {
		show(task, name);
	}

	public void subTask(String name) {
		show(details, name);
	}

	public void showDetails(String text) {
		show(details, text);
	}

	private void update() {
		int value;
		synchronized (this) {
			// Rounded down and capped at SCALE. For example, worked 250 of total 400 gives 625,
			// and over-reported work still stops at 1000.
			value = (int) Math.min(SCALE, worked * SCALE / total);
			if (value == shown) {
				return;
			}
			shown = value;
		}
		async(() -> bar.setSelection(value));
	}

	private void show(Label label, String text) {
		async(() -> label.setText(text == null ? "" : text));
	}

	private void async(Runnable action) {
		Display d = display;
		if (d != null && !d.isDisposed()) {
			d.asyncExec(() -> {
				// Checked on the display thread because the page can be disposed between queueing
				// an action and running it.
				if (!bar.isDisposed()) {
					action.run();
				}
			});
		}
	}
}
