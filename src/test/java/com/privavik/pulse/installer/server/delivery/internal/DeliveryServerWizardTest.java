/*
 * Drives the delivery-server installer wizard from start to finish through WizardDriver, then
 * checks what the wizard wrote to disk and whether the launched server answers. Each test calls
 * WizardDriver.run with the fixed ARGS and the shared config. The callback checks each page title
 * before it types into fields or presses buttons. The tests expect 0 when the wizard completes and
 * 1 when a run is left on a refusal. setUp moves user.home into the test's temp folder, and
 * stopServer puts it back, clears installer.path and stops any delivery server under the install
 * folder, so no test depends on another's leftovers. toMode and directories walk the license, mode
 * and directory pages that every run passes.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.module.ui.license.LicenseKeys;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigurePulseServerKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerChooseInstallModeKey;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckPulseServerConfigurationKeys;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The delivery-server wizard, driven through its pages: an end-user install on the embedded
 * database, and the pages that keep the user on a refused login or a taken port.
 */
class DeliveryServerWizardTest {

	/**
	 * The wizard's name, then the payload folder after --data, given relative to the working
	 * directory.
	 */
	private static final String[] ARGS = { "delivery-server", "--data", "target/payload/delivery-server" };

	/**
	 * Page titles and message texts are looked up from this context by key, so the assertions
	 * follow whatever text the wizard shows.
	 */
	private final ConfigurationContextImpl config = new ConfigurationContextImpl("delivery-server");

	@TempDir
	Path temp;

	private String home;
	private String hostname;
	private File install;
	private File data;

	@BeforeEach
	void setUp() throws Exception {
		// redirectUserHome returns the previous home, which is kept so stopServer can restore it
		// after each test.
		home = redirectUserHome(temp);
		// The same hostname is typed into the wizard and used for the HTTP checks, so the server
		// must be reachable under it.
		hostname = env("INSTALLER_TEST_HOSTNAME");
		install = temp.resolve("install").toFile();
		data = temp.resolve("data").toFile();
	}

	@AfterEach
	void stopServer() throws Exception {
		// Restored first, so a failure while stopping the server still leaves the JVM's user.home
		// as it was.
		System.setProperty("user.home", home);
		System.clearProperty("installer.path");
		stopDeliveryServer(install);
	}

	@Test
	void installsAndLaunchesTheServer() throws Exception {
		Path opened = browser(temp);
		int port = freePort();
		String portText = String.valueOf(port);
		assertEquals(0, WizardDriver.run(ARGS, config, w -> {
			toMode(w);
			w.next();
			// On visit 0 the address page is left with button 0 and the directory page shows
			// again. On visit 1 the loop ends on the address page, so the host and port below are
			// typed on its second showing.
			for (int visit = 0; visit < 2; visit++) {
				// Back from the address page passes the database steps and shows the directories again.
				directories(w);
				w.page(ConfigurePulseServerKeys.TITLE);
				if (visit == 0) {
					w.press(0);
				}
			}
			// The "hostport" group holds the host at index 0 and the port at index 1.
			w.type("hostport", 0, hostname);
			w.type("hostport", 1, portText);
			w.next();
			w.page(SetupUserPasswordKeys.TITLE);
			// Field 1's value is the one the test later finds as name="Ada Admin" in users.xml.
			// Fields 2 and 3 get the same password so the confirmation matches.
			w.type("body", 0, "Admin");
			w.type("body", 1, "Ada Admin");
			w.type("body", 2, "secret-pass");
			w.type("body", 3, "secret-pass");
			w.next();
			w.page(ServerInstallSuccessKeys.SUCCESS_TITLE);
			w.next();
		}));

		// config.ini under the install folder must record the port and host typed above, the data
		// folder, the embedded database and the path of its sdc-derby.conf.
		Properties ini = load(new File(install, "server/configuration/config.ini"));
		assertEquals(portText, ini.getProperty("listening.port"));
		assertEquals(hostname, ini.getProperty("server.hostname"));
		assertEquals(data.getAbsolutePath(), ini.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		assertEquals("true", ini.getProperty("com.privavik.pulse.server.delivery.use.embedded.db"));
		assertEquals(new File(install, "server/configuration/sdc-derby.conf").getAbsolutePath(), ini.getProperty("sdc.configfile"));
		assertTrue(Files.readString(new File(data, "system-config/users.xml").toPath()).contains("name=\"Ada Admin\""));
		// The registry must point at the install folder the wizard used.
		assertEquals(install.getAbsoluteFile(), DeliveryCenterRegistry.getInstance().getServerInstallationPath());
		assertEquals(200, responseCode("http://" + hostname + ":" + port + "/"));
		// browser(temp) records what the wizard opens. The only line expected is the server's
		// first-steps URL on the chosen host and port.
		assertEquals(List.of("http://" + hostname + ":" + port + "/admin/firststeps/"), awaitLines(opened));
	}

	@Test
	void refusedLoginAndTakenPortKeepTheirPage() throws Exception {
		assertEquals(1, WizardDriver.run(ARGS, config, w -> {
			toMode(w);
			// SWT's setSelection sends no Selection event, so the radio button is selected and
			// notified by hand on the display thread, just as a click would.
			Button external = w.find(Button.class, null, config.get(ServerChooseInstallModeKey.DATABASE_OPTION_EXTERNAL));
			external.getDisplay().syncExec(() -> {
				external.setSelection(true);
				external.notifyListeners(SWT.Selection, new Event());
			});
			w.select(config.get(ConfigureDatabaseSettingsKeys.MYSQL_TITLE));
			w.next();
			directories(w);
			w.page(ConfigureDatabaseSettingsKeys.TITLE);
			// The external MySQL server comes from the environment. The wrong password makes the
			// wizard report the server's refusal.
			w.type("server", 0, System.getenv("INSTALLER_TEST_MYSQL_HOST"));
			w.type("server", 1, System.getenv("INSTALLER_TEST_MYSQL_PORT"));
			w.type("body", -2, System.getenv("INSTALLER_TEST_MYSQL_USER"));
			w.type("body", -1, "wrong-password");
			w.next();
			// The notification composite must have appeared before the page's labels are read for
			// the refusal text.
			w.find(Composite.class, "notification", null);
			w.page(ConfigureDatabaseSettingsKeys.TITLE);
			assertTrue(w.labels().contains("Access denied for user"), w.labels());
			// Button 2 leaves the wizard, which is why this run is expected to return 1.
			w.press(2);
		}));
		// A socket bound to an ephemeral port on the test hostname holds that port for the second
		// run. The try closes it once the run is over.
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName(hostname))) {
			assertEquals(1, WizardDriver.run(ARGS, config, w -> {
				toMode(w);
				w.next();
				directories(w);
				w.page(ConfigurePulseServerKeys.TITLE);
				w.type("hostport", 0, hostname);
				w.type("hostport", 1, String.valueOf(taken.getLocalPort()));
				w.next();
				// The port-in-use label shows while the page stays on the address page.
				w.find(Label.class, null, config.get(CheckPulseServerConfigurationKeys.ERROR_PORT_IN_USE));
				w.page(ConfigurePulseServerKeys.TITLE);
				w.press(2);
			}));
		}
		// Neither refused run may have laid down the server folder.
		assertFalse(new File(install, "server").exists());
	}

	@Test
	void forbiddenCharacterAndOverlongPortKeepTheirPage() throws Exception {
		// The folder's name holds a '#' and the folder also holds a file, so the directory page
		// must refuse it as the install folder.
		Path used = Files.createDirectories(temp.resolve("in#use"));
		Files.writeString(used.resolve("file.txt"), "kept");
		assertEquals(1, WizardDriver.run(ARGS, config, w -> {
			toMode(w);
			w.next();
			w.page(DirectorySelectionKeys.TITLE);
			w.type("body", 0, used.toString());
			w.type("body", 1, data.getPath());
			// With that install folder the Next button stays disabled. directories then types
			// valid folders and moves on.
			assertFalse(nextEnabled(w));
			directories(w);
			w.page(ConfigurePulseServerKeys.TITLE);
			w.type("hostport", 0, hostname);
			// Eleven digits exceed any TCP port and the int range, and Next must stay disabled for
			// them.
			w.type("hostport", 1, "99999999999");
			assertFalse(nextEnabled(w));
			w.press(2);
		}));
	}

	/**
	 * isEnabled is read through w.ui, which runs it on the UI thread, since SWT widgets may only
	 * be queried there.
	 */
	private static boolean nextEnabled(WizardDriver w) {
		Button next = w.find(Button.class, null, IDialogConstants.NEXT_LABEL);
		return w.ui(next::isEnabled);
	}

	/**
	 * Accepts the license and leaves the wizard on the install-mode page, where every test starts
	 * choosing.
	 */
	private void toMode(WizardDriver w) {
		w.page(LicenseKeys.TITLE);
		w.click("accept");
		w.next();
		w.page(ServerChooseInstallModeKey.TITLE);
	}

	/**
	 * Types the temp install and data folders into the directory page and presses Next. Tests call
	 * it again after a refusal to move on with valid paths.
	 */
	private void directories(WizardDriver w) {
		w.page(DirectorySelectionKeys.TITLE);
		w.type("body", 0, install.getPath());
		w.type("body", 1, data.getPath());
		w.next();
	}
}
