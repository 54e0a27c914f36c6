/*
 * Drives an SWT installer wizard from a test as a user would. run starts the script on a daemon
 * thread and then runs the installer on the calling thread, whose Display the script's calls later
 * find. Each step polls the widget tree through await, which runs its check on the installer's
 * thread through ui's syncExec, then acts by setting widget state and firing SWT events. Once the
 * installer returns, done ends every wait and makes ui return null.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.runtime.Installer;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Runs an installer's wizard on the calling thread and a script against its window from a second
 * thread, through the widgets as a user would.
 */
final class WizardDriver {

	/**
	 * May throw anything; run rethrows it after the installer has ended.
	 */
	interface Script {
		void run(WizardDriver wizard) throws Exception;
	}

	/**
	 * The thread that runs Installer.run, used to find its Display.
	 */
	private final Thread ui;
	private final ConfigurationContextImpl config;
	/**
	 * Both volatile: display is filled in by the script's thread, and done is written by the
	 * installer's thread but read in the script's polling loops.
	 */
	private volatile Display display;
	private volatile boolean done;

	private WizardDriver(Thread ui, ConfigurationContextImpl config) {
		this.ui = ui;
		this.config = config;
	}

	/**
	 * The installer's status; a failure of the script, or the error page where another page is
	 * awaited, cancels the installer and is rethrown. Page titles are looked up in this configuration.
	 */
	static int run(String[] args, ConfigurationContextImpl config, Script script) throws Exception {
		WizardDriver wizard = new WizardDriver(Thread.currentThread(), config);
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread driver = new Thread(() -> {
			try {
				script.run(wizard);
			} catch (Throwable t) {
				failure.set(t);
				// Closing the window makes Installer.run return instead of waiting forever for a
				// user.
				wizard.abort();
			}
		}, "wizard-driver");
		driver.setDaemon(true);
		driver.start();
		int status = Installer.run(args);
		wizard.done = true;
		// Waits at most ten seconds for the script to end; as a daemon thread it cannot keep the
		// JVM alive.
		driver.join(10000);
		// Exceptions are rethrown unchanged; any other throwable is rethrown as an Error.
		if (failure.get() instanceof Exception) {
			throw (Exception) failure.get();
		} else if (failure.get() != null) {
			throw (Error) failure.get();
		}
		return status;
	}

	/** Waits for the page with this title. */
	void page(TextKey key) {
		String title = config.get(key);
		String errorTitle = config.get(GenericErrorKeys.TITLE);
		// Accepts the generic error page's title as well, so a failing installer ends the wait at
		// once instead of after two minutes.
		String shown = await(() -> {
			for (Control c : all(shell())) {
				if ("title".equals(c.getData(TransComposite.ID)) && (title.equals(textOf(c)) || textOf(c).equals(errorTitle))) {
					return textOf(c);
				}
			}
			return null;
		});
		// The error page was reached; the failure carries the page's label texts.
		if (!shown.equals(title)) {
			throw new AssertionError("The installer failed:\n" + labels());
		}
	}

	/** The control with this Trans id (any when null) and text (any when null) on the current page, once it shows. */
	<T extends Control> T find(Class<T> type, String id, String text) {
		return await(() -> {
			for (Control c : all(shell())) {
				if (type.isInstance(c) && (id == null || id.equals(c.getData(TransComposite.ID))) && (text == null || text.equals(textOf(c)))) {
					return type.cast(c);
				}
			}
			return null;
		});
	}

	/** The index-th text field (from the end when negative) under the composite with this Trans id. */
	Text text(String id, int index) {
		Composite parent = find(Composite.class, id, null);
		return ui(() -> {
			List<Text> texts = new ArrayList<Text>();
			for (Control c : all(parent)) {
				if (c instanceof Text) {
					texts.add((Text) c);
				}
			}
			// A negative index counts from the end: with three fields, -1 gives index 2.
			return texts.get(index < 0 ? texts.size() + index : index);
		});
	}

	void type(String id, int index, String value) {
		Text text = text(id, index);
		ui(() -> {
			text.setText(value);
			return null;
		});
	}

	/** Clicks the tile or toggles the checkbox with this Trans id. */
	void click(String id) {
		Control control = find(Control.class, id, null);
		ui(() -> {
			Event event = new Event();
			// A checkbox is toggled and then sent Selection, because setSelection fires no event;
			// other controls, such as tiles, get a MouseUp of button 1.
			event.button = 1;
			if (control instanceof Button) {
				((Button) control).setSelection(!((Button) control).getSelection());
				control.notifyListeners(SWT.Selection, event);
			} else {
				control.notifyListeners(SWT.MouseUp, event);
			}
			return null;
		});
	}

	/** Chooses this item of the page's combo box. */
	void select(String item) {
		Combo combo = find(Combo.class, null, null);
		ui(() -> {
			combo.select(combo.indexOf(item));
			combo.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	void next() {
		press(1);
	}

	/** Presses Back (0), Next (1) or Cancel (2) once it is enabled. */
	void press(int index) {
		Button button = await(() -> {
			// The shell's third child holds the button bar, whose buttons start at index 1: Back
			// 1, Next 2, Cancel 3. The poll goes on until the button is enabled.
			Control[] bar = ((Composite) shell().getChildren()[2]).getChildren();
			Button b = (Button) bar[1 + index];
			return b.isEnabled() ? b : null;
		});
		ui(() -> {
			button.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** Cancels, or leaves a page without Cancel by Next, until the window is gone. */
	private void abort() {
		// Up to 100 rounds 300 ms apart, ending once no shell is left; Cancel is pressed when
		// enabled, otherwise Next.
		for (int i = 0; i < 100 && display != null && Boolean.TRUE.equals(ui(() -> shell() != null)); i++) {
			ui(() -> {
				Control[] bar = ((Composite) shell().getChildren()[2]).getChildren();
				Button button = bar[3].isEnabled() ? (Button) bar[3] : (Button) bar[2];
				button.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts of the labels on the current page. */
	String labels() {
		return ui(() -> {
			StringBuilder text = new StringBuilder();
			for (Control c : all(shell())) {
				if (c instanceof Label) {
					text.append(((Label) c).getText()).append('\n');
				}
			}
			return text.toString();
		});
	}

	private Shell shell() {
		// Null once the window is closed, which ends abort's loop.
		Shell[] shells = display.getShells();
		return shells.length == 0 ? null : shells[0];
	}

	private static String textOf(Control c) {
		return c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText() : null;
	}

	/**
	 * Depth-first, each parent before its children; a null parent gives an empty list.
	 */
	private static List<Control> all(Composite parent) {
		List<Control> controls = new ArrayList<Control>();
		if (parent != null) {
			for (Control c : parent.getChildren()) {
				controls.add(c);
				if (c instanceof Composite) {
					controls.addAll(all((Composite) c));
				}
			}
		}
		return controls;
	}

	private <T> T await(Supplier<T> condition) {
		// Polls every 100 ms for two minutes or until done; display is looked up on each round
		// until found, because the installer may not have made it yet, and the condition only runs
		// once it is there.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end && !done) {
			T value = display == null ? null : ui(condition);
			if (value != null) {
				return value;
			}
			display = display == null ? Display.findDisplay(ui) : display;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Reached on timeout or once the installer has ended.
		throw new AssertionError("The wizard did not get there in time; it shows:\n" + (display == null ? "" : labels()));
	}

	/** Runs the action on the installer's thread; null once the installer has ended. */
	<T> T ui(Supplier<T> action) {
		AtomicReference<T> result = new AtomicReference<T>();
		if (!done) {
			// the installer may have ended: the action then waits for the next run and does nothing
			display.syncExec(() -> result.set(done ? null : action.get()));
		}
		return result.get();
	}
}
