/*
 * Joins a UI thread and a worker thread through one lock. The worker sets the current module,
 * calls showPage, then waits; a button handler on the UI thread posts the page's result under the
 * lock and wakes it. Cancelling, or the end of the sequence, sets canceled, so a waiting worker
 * stops with OperationCanceledException. Pages and widgets are touched only on the UI thread,
 * through ui. When the event loop ends, open rethrows whatever the sequence threw.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.ILogger;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The installer window: the current page above Back, Next and Cancel. The sequence runs on a
 * worker thread and blocks in waitForModule until the page yields a result; SWT runs on the thread
 * that called open.
 */
public class GUIContainer implements IGUIContainer {

	private static final int WIDTH = 640;
	private static final int HEIGHT = 520;
	private static final int MARGIN = 20;
	private static final int BUTTON_WIDTH = 96;

	/**
	 * Static because FieldDecorationRegistry.getDefault is shared across the JVM, so the PNG swap
	 * runs once per process.
	 */
	private static boolean pngDecorations;

	private final IScopedContextProvider rootProvider;
	/**
	 * Guards result, resultReady and canceled, and is the monitor the worker waits on.
	 */
	private final Object lock = new Object();
	/**
	 * volatile because the worker reads it in close and ui.
	 */
	private volatile Display display;
	private Shell shell;
	private Composite content;
	private Button back;
	private Button next;
	private Button cancel;
	/**
	 * Written by the worker through setCurrentModule and read by showPage.
	 */
	private volatile Module module;
	private IContentPage page;
	private Control pageControl;
	private SequenceResult result;
	private boolean resultReady;
	private boolean canceled;
	/**
	 * Set on the worker and read by open after the event loop ends.
	 */
	private volatile Throwable failure;

	public GUIContainer(IScopedContextProvider rootProvider) {
		this.rootProvider = rootProvider;
	}

	/** Runs the sequence on a worker thread and the event loop here until both are done. */
	public void open(Runnable sequence) {
		display = Display.getDefault();
		usePngDecorations();
		createShell();
		shell.open();
		Thread worker = new Thread(() -> {
			try {
				sequence.run();
			} catch (Throwable t) {
				failure = t;
			} finally {
				// Runs on every exit path, so the window closes and any waiting stops whenever the
				// sequence ends.
				close();
			}
		}, "installer-sequence");
		worker.start();
		// Pumping goes on after the shell is gone until the worker ends, so syncExec calls the
		// worker still makes are served instead of hanging.
		while (!shell.isDisposed() || worker.isAlive()) {
			try {
				if (!display.readAndDispatch()) {
					if (shell.isDisposed()) {
						// With no shell there is nothing to sleep for, so the loop checks on the
						// worker every 20 ms.
						worker.join(20);
					} else {
						display.sleep();
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			} catch (RuntimeException e) {
				// A failing listener must not end the event loop: the page stays and can be cancelled.
				InstallLog.install().log(Level.SEVERE, "Page action failed", e);
			}
		}
		// Runtime exceptions and errors are rethrown as they are; any other throwable is wrapped
		// as the cause of an IllegalStateException.
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		} else if (failure instanceof Error) {
			throw (Error) failure;
		} else if (failure != null) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * JFace names SVG images for the field decorations, which SWT cannot load without an SVG
	 * rasterizer (none runs on Java 17); the PNG copies beside them are registered instead. The
	 * failures of the SVG images while the registry starts are not logged.
	 */
	private void usePngDecorations() {
		if (pngDecorations) {
			return;
		}
		// The flag is set before the swap, so a failure part-way is not retried.
		pngDecorations = true;
		ILogger log = Policy.getLog();
		// A no-op logger silences the registry's start-up, and the finally block restores the
		// previous logger even if getDefault throws.
		Policy.setLog(status -> {
		});
		FieldDecorationRegistry registry;
		try {
			registry = FieldDecorationRegistry.getDefault();
		} finally {
			Policy.setLog(log);
		}
		String[][] decorations = { { FieldDecorationRegistry.DEC_ERROR, "error_ovr" },
				{ FieldDecorationRegistry.DEC_WARNING, "warn_ovr" } };
		for (String[] decoration : decorations) {
			// The existing description is kept; only the image is replaced.
			String description = registry.getFieldDecoration(decoration[0]).getDescription();
			Image png = ImageDescriptor.createFromFile(FieldDecorationRegistry.class, "images/" + decoration[1] + ".png")
					.createImage(display);
			registry.registerFieldDecoration(decoration[0], description, png);
		}
	}

	private void createShell() {
		shell = new Shell(display, SWT.SHELL_TRIM);
		// A null title shows as an empty caption.
		String title = rootProvider.getContext(IConfigurationContext.class).get(ShellBrandingKeys.TITLE);
		shell.setText(title == null ? "" : title);
		Image icon = rootProvider.getContext(IImagesContext.class).get(ShellBrandingKeys.ICON);
		if (icon != null) {
			shell.setImage(icon);
		}
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);

		content = new Composite(shell, SWT.NONE);
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginWidth = MARGIN;
		contentLayout.marginHeight = MARGIN;
		content.setLayout(contentLayout);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Image background = rootProvider.getContext(IShellBrandingContext.class).getBackgroundImage();
		if (background != null) {
			content.setBackgroundImage(background);
			// INHERIT_FORCE makes the background image show behind every page widget.
			content.setBackgroundMode(SWT.INHERIT_FORCE);
		}
		new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite bar = new Composite(shell, SWT.NONE);
		GridLayout barLayout = new GridLayout(4, false);
		barLayout.marginWidth = MARGIN / 2;
		bar.setLayout(barLayout);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// An empty label that takes all spare width pushes the three buttons to the right.
		new Label(bar, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		back = createButton(bar, IDialogConstants.BACK_LABEL);
		next = createButton(bar, IDialogConstants.NEXT_LABEL);
		cancel = createButton(bar, IDialogConstants.CANCEL_LABEL);
		back.addListener(SWT.Selection, e -> {
			// page is read once into a local because post clears it.
			IContentPage current = page;
			if (current != null) {
				post(current.goBackward());
			}
		});
		next.addListener(SWT.Selection, e -> goForward());
		cancel.addListener(SWT.Selection, e -> cancelIfAllowed());
		shell.addListener(SWT.Close, e -> {
			// The window closes when the sequence has ended; until then closing means cancelling.
			e.doit = false;
			// When Cancel is disabled, the close request is ignored altogether.
			cancelIfAllowed();
		});

		Rectangle screen = display.getPrimaryMonitor().getClientArea();
		shell.setSize(WIDTH, HEIGHT);
		// Centres the window on the primary monitor; for example, a 1920×1040 area at the origin
		// gives location 640, 260.
		shell.setLocation(screen.x + (screen.width - WIDTH) / 2, screen.y + (screen.height - HEIGHT) / 2);
		// With no page yet, only Cancel is enabled.
		updateButtonsNow();
	}

	private Button createButton(Composite bar, String text) {
		Button button = new Button(bar, SWT.PUSH);
		button.setText(text);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The button is at least 96 pixels wide, and wider if its label needs it.
		data.widthHint = Math.max(BUTTON_WIDTH, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		button.setLayoutData(data);
		return button;
	}

	private void cancelIfAllowed() {
		// Going through the button state honours both the page's canCancel and an already stopped
		// window.
		if (cancel.isEnabled()) {
			cancel();
		}
	}

	public void setCurrentModule(Module module) {
		this.module = module;
	}

	public void showPage(IContentPage newPage) {
		// The module is captured on the calling thread, and showPage throws if none has been set.
		Module owner = module;
		if (owner == null) {
			throw new IllegalStateException("No current module");
		}
		ui(() -> {
			synchronized (lock) {
				// A result left from the previous page is dropped before the new page can post
				// one.
				resultReady = false;
				result = null;
			}
			// page is cleared before the old control is disposed, so button handlers cannot reach
			// a half-replaced page.
			page = null;
			if (pageControl != null) {
				pageControl.dispose();
			}
			// The toolkit gets the content width inside the margins; for example, a 624-pixel
			// client area gives 584.
			newPage.bind(this, owner, new PageToolkit(owner.getContextProvider(), shell.getClientArea().width - 2 * MARGIN));
			pageControl = newPage.createControl(content);
			pageControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			page = newPage;
			// fit may first enlarge the shell for the new page, and then the buttons are
			// refreshed.
			fit();
			updateButtonsNow();
		});
	}

	private void fit() {
		Point size = shell.getSize();
		Point preferred = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle screen = shell.getMonitor().getClientArea();
		// The shell only grows, never shrinks, and never beyond the monitor's client area; for
		// example, 640 wide with a preferred 700 on a 1280-pixel screen becomes 700.
		int width = Math.min(screen.width, Math.max(size.x, preferred.x));
		int height = Math.min(screen.height, Math.max(size.y, preferred.y));
		if (width != size.x || height != size.y) {
			shell.setSize(width, height);
		}
		shell.layout(true, true);
	}

	public SequenceResult waitForModule() {
		// Blocking the UI thread here would deadlock, because the result is posted by UI events.
		if (Display.getCurrent() != null) {
			throw new IllegalStateException("waitForModule must not run on the UI thread");
		}
		synchronized (lock) {
			// The loop guards against spurious wakeups; a posted result wins over a cancel that
			// arrives at the same time.
			while (!resultReady && !canceled) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new OperationCanceledException();
				}
			}
			if (!resultReady) {
				throw new OperationCanceledException();
			}
			// Clearing the flag returns each posted result only once.
			resultReady = false;
			return result;
		}
	}

	private void post(SequenceResult pageResult) {
		// A null result leaves the page in place and wakes no one.
		if (pageResult == null) {
			return;
		}
		// Clearing page disables Back and Next until the next showPage, so one page cannot post
		// twice.
		page = null;
		synchronized (lock) {
			result = pageResult;
			resultReady = true;
			lock.notifyAll();
		}
		updateButtonsNow();
	}

	public void updateButtons() {
		ui(this::updateButtonsNow);
	}

	private void updateButtonsNow() {
		IContentPage current = page;
		boolean stopped;
		synchronized (lock) {
			// canceled is read under the lock because other threads write it.
			stopped = canceled;
		}
		back.setEnabled(!stopped && current != null && current.canGoBack());
		next.setEnabled(!stopped && current != null && current.isComplete());
		// Without a page, Cancel stays available while the worker runs.
		cancel.setEnabled(!stopped && (current == null || current.canCancel()));
		String forward = current == null ? null : current.getForwardText();
		String label = forward == null || forward.isEmpty() ? IDialogConstants.NEXT_LABEL : forward;
		// The button is relaid out only when its label changes; the new width hint lets a longer
		// label widen it.
		if (!label.equals(next.getText())) {
			next.setText(label);
			((GridData) next.getLayoutData()).widthHint = Math.max(BUTTON_WIDTH, next.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			next.getParent().layout(true);
		}
	}

	/** Leaves the page with its forward result; the page decides, whatever isComplete says. */
	public void goForward() {
		// Callable from the worker or the UI thread; either way, ui runs the action on the UI
		// thread.
		ui(() -> {
			IContentPage current = page;
			if (current != null) {
				post(current.goForward());
			}
		});
	}

	public Shell getShell() {
		return shell;
	}

	public void cancel() {
		synchronized (lock) {
			// The flag is set before touching the UI, so a blocked waitForModule wakes even if the
			// display is already gone.
			canceled = true;
			lock.notifyAll();
		}
		ui(() -> {
			// A page that is also a progress monitor is told to cancel its running work.
			if (page instanceof IProgressMonitor) {
				((IProgressMonitor) page).setCanceled(true);
			}
			updateButtonsNow();
		});
	}

	private void close() {
		synchronized (lock) {
			// Marks the window stopped, so a later waitForModule throws at once and all buttons
			// are disabled.
			canceled = true;
			lock.notifyAll();
		}
		Display d = display;
		if (d != null && !d.isDisposed()) {
			// asyncExec is used because close runs on the worker and must not block on the UI
			// thread.
			d.asyncExec(() -> {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			});
		}
	}

	private void ui(Runnable action) {
		Display d = display;
		// Before open, or after the display is disposed, actions are dropped without running.
		if (d == null || d.isDisposed()) {
			return;
		}
		Runnable guarded = () -> {
			// The check happens when the action runs, because the shell may be disposed while the
			// action was queued.
			if (!shell.isDisposed()) {
				action.run();
			}
		};
		if (d.getThread() == Thread.currentThread()) {
			guarded.run();
		} else {
			// syncExec blocks the worker until the action has run, so the caller sees its effects
			// on return.
			d.syncExec(guarded);
		}
	}
}
