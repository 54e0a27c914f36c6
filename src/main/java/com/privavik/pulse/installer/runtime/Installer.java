/*
 * Parses the command line, picks an installer definition and chooses how to run it. The string
 * form of run checks arguments, sets the OSGi platform properties, finds the definition, resolves
 * the payload and loads unattended settings. The definition form builds the contexts and applies
 * the installed directory. It checks the configuration for every key the sequence's classes
 * consume. It then runs as an elevated copy of one step, as a GUI wizard, or unattended. It
 * returns 2 for usage or input problems, 1 for missing keys or unreadable state, and otherwise the
 * machine's result.
 */
package com.privavik.pulse.installer.runtime;

import com.privavik.pulse.installer.container.ui.base.GUIContainer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceMachine;
import com.privavik.pulse.installer.module.ui.elevation.ElevatedProgressModule;
import com.privavik.pulse.installer.runtime.context.BaseDirectoryContextImpl;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.runtime.context.InstallerDataSourceContextImpl;
import com.privavik.pulse.installer.runtime.context.InstallerInstanceContextImpl;
import com.privavik.pulse.installer.runtime.context.InstallerWarningContextImpl;
import com.privavik.pulse.installer.runtime.context.ProfileP2ContextImpl;
import com.privavik.pulse.installer.runtime.context.UnattendedSettingsContextImpl;
import com.privavik.pulse.installer.runtime.context.UndoInstallContextImpl;
import com.privavik.pulse.installer.runtime.context.UnexpectedErrorContextImpl;
import com.privavik.pulse.installer.server.delivery.internal.ErrorModule;
import com.privavik.pulse.installer.server.delivery.internal.Installers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * The start: {@code <installer> [INSTALLED-DIR] [--unattended FILE] [--data DIR]}; the installed
 * directory names the installation an upgrade or uninstallation acts on.
 */
public final class Installer {

	private Installer() {
	}

	public static void main(String[] args) {
		// System.exit ends the JVM with the code; callers that must keep running can call run
		// directly.
		System.exit(run(args));
	}

	public static int run(String[] args) {
		String name = null;
		File settings = null;
		File payload = null;
		File installed = null;
		// The first bare argument is the installer name and the second the installed directory;
		// each option takes the next argument. For example, "app /opt/app --unattended
		// s.properties" sets all three. A third bare argument, or an option with no value, clears
		// the name so the usage is printed.
		for (int i = 0; i < args.length; i++) {
			if ("--unattended".equals(args[i]) && i + 1 < args.length) {
				// ++i consumes the option's value, so the loop does not read it as a bare
				// argument.
				settings = new File(args[++i]);
			} else if ("--data".equals(args[i]) && i + 1 < args.length) {
				payload = new File(args[++i]);
			} else if (name == null && !args[i].startsWith("--")) {
				name = args[i];
			} else if (installed == null && !args[i].startsWith("--")) {
				installed = new File(args[i]).getAbsoluteFile();
			} else {
				name = null;
				break;
			}
		}
		if (name == null) {
			System.err.println("Usage: <installer> [INSTALLED-DIR] [--unattended FILE] [--data DIR]");
			return 2;
		}
		setPlatformProperties();
		// The flag says whether an unattended run is requested. A null result covers both an
		// unknown name and an installer that cannot run unattended.
		InstallerDefinition definition = Installers.create(name, settings != null);
		if (definition == null) {
			System.err.println("No installer " + name + (settings != null ? " runs unattended" : ""));
			return 2;
		}
		// Without --data, the payload is payload/<product> next to the installer's jar.
		payload = payload != null ? payload : new File(jarDirectory(), "payload/" + definition.getProduct());
		if (!payload.isDirectory()) {
			System.err.println("No payload directory " + payload);
			return 2;
		}
		Properties values = new Properties();
		if (settings != null) {
			// Read as UTF-8 through a Reader; Properties.load with an InputStream would read
			// ISO-8859-1 instead.
			try (Reader reader = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) {
				values.load(reader);
			} catch (IOException e) {
				System.err.println("Cannot read the settings " + settings + ": " + e.getMessage());
				return 2;
			}
		}
		// Null settings select the wizard; an empty settings file still gives an unattended run.
		return run(definition, settings != null ? values : null, payload, installed);
	}

	/**
	 * Runs a definition: unattended with the settings, as a wizard when they are null; an installed
	 * directory becomes the base directory.
	 */
	public static int run(InstallerDefinition definition, Properties settings, File payload, File installed) {
		// The unattended-settings context always receives a Properties object, which is empty in
		// wizard mode.
		ContextRegistry contexts = createContexts(definition, settings != null ? settings : new Properties(), payload);
		if (installed != null) {
			contexts.getContext(IBaseDirectoryContext.class).setBaseDirectory(installed);
		}
		Set<Class<?>> classes = new HashSet<Class<?>>();
		// Collects every class in the sequence, so missing configuration keys stop the run before
		// any step starts.
		definition.getSequence().collectClasses(classes);
		// The cast depends on ConfigurationContextImpl being the implementation registered for
		// this interface.
		ConfigurationContextImpl configuration = (ConfigurationContextImpl) contexts.getContext(IConfigurationContext.class);
		Set<String> missing = configuration.findMissingKeys(classes);
		if (!missing.isEmpty()) {
			System.err.println("Missing in " + configuration.getResource() + ": " + String.join(", ", missing));
			return 1;
		}
		// A state property marks an elevated copy; it is checked before the wizard and unattended
		// branches.
		String state = System.getProperty(ElevatedProgressModule.STATE_PROPERTY);
		if (state != null) {
			return runElevatedStep(definition, contexts, new File(state));
		}
		if (settings == null) {
			return runWizard(definition, contexts);
		}
		// Unattended: no container and no error module.
		SequenceMachine machine = new SequenceMachine(definition.getSequence(), contexts, null, null);
		contexts.setSequenceMachine(machine);
		return machine.run();
	}

	// The elevated copy of an installer: the parent's context values, then only the step it names.
	private static int runElevatedStep(InstallerDefinition definition, ContextRegistry contexts, File state) {
		Set<Class<?>> reopen;
		try {
			// Contexts created earlier in run, such as the configuration and the base directory,
			// are reused and receive the restored values as well.
			reopen = contexts.restore(state);
		} catch (IOException | ClassNotFoundException e) {
			System.err.println("Cannot read the installer state " + state + ": " + e.getMessage());
			return 1;
		}
		SequenceMachine machine = new SequenceMachine(definition.getSequence(), contexts, null, null);
		contexts.setSequenceMachine(machine);
		// STEP_PROPERTY names the single step to run; the reopen set lists the contexts whose
		// values could not be carried over.
		return machine.runOnly(System.getProperty(ElevatedProgressModule.STEP_PROPERTY), reopen);
	}

	private static int runWizard(InstallerDefinition definition, ContextRegistry contexts) {
		// The GUI container becomes the registry's container, so getContainer returns it in this
		// mode only.
		GUIContainer container = new GUIContainer(contexts);
		contexts.setContainer(container);
		final SequenceMachine machine = new SequenceMachine(definition.getSequence(), contexts, container,
				ErrorModule.class);
		contexts.setSequenceMachine(machine);
		// An array lets the lambda store the exit code; it stays 1 if the container never runs the
		// machine.
		final int[] status = { 1 };
		container.open(() -> status[0] = machine.run());
		return status[0];
	}

	/**
	 * The framework's contexts and the installers' own contexts.
	 */
	public static ContextRegistry createContexts(InstallerDefinition definition, Properties settings, File payload) {
		ContextRegistry contexts = new ContextRegistry();
		// The suppliers capture the definition, settings and payload; each context is built only
		// when first requested.
		contexts.register(IConfigurationContext.class, () -> new ConfigurationContextImpl(definition.getProduct(), definition.getConfigurationOverlay()));
		contexts.register(IUnattendedSettingsContext.class, () -> new UnattendedSettingsContextImpl(settings));
		contexts.register(IInstallerInstanceContext.class, () -> new InstallerInstanceContextImpl(definition.getInstance()));
		contexts.register(IInstallerDataSourceContext.class, () -> new InstallerDataSourceContextImpl(payload));
		contexts.register(IUndoInstallContext.class, UndoInstallContextImpl::new);
		contexts.register(IUnexpectedErrorContext.class, UnexpectedErrorContextImpl::new);
		contexts.register(IInstallerWarningContext.class, InstallerWarningContextImpl::new);
		contexts.register(IBaseDirectoryContext.class, BaseDirectoryContextImpl::new);
		contexts.register(IProfileP2Context.class, ProfileP2ContextImpl::new);
		// The same implementation is registered for two interfaces with separate factories, so
		// each interface gets its own instance.
		contexts.register(IProfileInstallDirectoriesContext.class, ProfileP2ContextImpl::new);
		// The UI contexts are named by string, so a run that never requests them never loads those
		// classes.
		contexts.register(IImagesContext.class, "com.privavik.pulse.installer.context.ui.base.ImagesContextImpl");
		contexts.register(IShellBrandingContext.class, "com.privavik.pulse.installer.context.ui.base.ShellBrandingContextImpl");
		// Runs last, so an installer's registration for an interface already listed replaces the
		// framework's.
		Installers.registerContexts(contexts);
		return contexts;
	}

	private static void setPlatformProperties() {
		String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		String arch = System.getProperty("os.arch");
		boolean windows = os.startsWith("windows");
		boolean mac = os.startsWith("mac");
		// Maps Java's OS names to OSGi ones: "Windows 10" gives win32 and "Mac OS X" gives macosx;
		// an unknown OS keeps its lower-cased name.
		setIfUnset("osgi.os", windows ? "win32" : mac ? "macosx" : os.startsWith("linux") ? "linux" : os);
		// Every OS other than Windows and macOS gets gtk.
		setIfUnset("osgi.ws", windows ? "win32" : mac ? "cocoa" : "gtk");
		// amd64 becomes x86_64, and names such as i386 or i686 become x86; other architectures
		// pass through unchanged.
		setIfUnset("osgi.arch", "amd64".equals(arch) ? "x86_64" : arch.matches("i.86") ? "x86" : arch);
	}

	/**
	 * Values already set, for example with -D, win over the detected ones.
	 */
	private static void setIfUnset(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private static File jarDirectory() {
		try {
			// The folder holding the installer's jar or class directory. Any failure, such as a
			// missing code source, falls back to the working directory.
			return new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (Exception e) {
			return new File(".");
		}
	}
}
