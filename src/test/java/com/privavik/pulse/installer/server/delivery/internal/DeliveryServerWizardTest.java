package com.privavik.pulse.installer.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.module.ui.license.LicenseKeys;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigurePulseServerKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerChooseInstallModeKey;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The delivery-server wizard, driven through its pages: an end-user install on the embedded
 * database.
 */
class DeliveryServerWizardTest {

	private final ConfigurationContextImpl config = new ConfigurationContextImpl("delivery-server");

	@TempDir
	Path temp;

	private final String home = System.getProperty("user.home");
	private File install;

	@AfterEach
	void stopServer() throws Exception {
		System.setProperty("user.home", home);
		if (install != null && new File(install, ".control").isFile()) {
			Process stop = new ProcessBuilder(new File(install, "server/deliveryCenterServer").getPath(), "--stop").inheritIO().start();
			assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, stop.exitValue());
		}
	}

	@Test
	void installsAndLaunchesTheServer() throws Exception {
		String hostname = System.getenv("INSTALLER_TEST_HOSTNAME");
		assumeTrue(hostname != null, "run the tests through .ci/run");
		System.setProperty("user.home", Files.createDirectories(temp.resolve("home")).toString());
		install = temp.resolve("install").toFile();
		File data = temp.resolve("data").toFile();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String portText = String.valueOf(port);
		assertEquals(0, WizardDriver.run(new String[] { "delivery-server", "--data", "target/payload/delivery-server" }, w -> {
			w.page(title(LicenseKeys.TITLE));
			w.click("accept");
			w.next();
			w.page(title(ServerChooseInstallModeKey.TITLE));
			w.next();
			for (int visit = 0; visit < 2; visit++) {
				// Back from the address page passes the database steps and shows the directories again.
				w.page(title(DirectorySelectionKeys.TITLE));
				w.type("body", 0, install.getPath());
				w.type("body", 1, data.getPath());
				w.next();
				w.page(title(ConfigurePulseServerKeys.TITLE));
				if (visit == 0) {
					w.press(0);
				}
			}
			w.type("hostport", 0, hostname);
			w.type("hostport", 1, portText);
			w.next();
			w.page(title(SetupUserPasswordKeys.TITLE));
			w.type("body", 0, "Admin");
			w.type("body", 1, "Ada Admin");
			w.type("body", 2, "secret-pass");
			w.type("body", 3, "secret-pass");
			w.next();
			w.page(title(ServerInstallSuccessKeys.SUCCESS_TITLE));
			w.click("showtoc");
			w.next();
		}));

		Properties ini = new Properties();
		try (InputStream in = new FileInputStream(new File(install, "server/configuration/config.ini"))) {
			ini.load(in);
		}
		assertEquals(portText, ini.getProperty("listening.port"));
		assertEquals(hostname, ini.getProperty("server.hostname"));
		assertEquals(data.getAbsolutePath(), ini.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		assertEquals("true", ini.getProperty("com.privavik.pulse.server.delivery.use.embedded.db"));
		assertEquals(new File(install, "server/configuration/sdc-derby.conf").getAbsolutePath(), ini.getProperty("sdc.configfile"));
		assertTrue(Files.readString(new File(data, "system-config/users.xml").toPath()).contains("name=\"Ada Admin\""));
		assertEquals(install.getAbsoluteFile(), DeliveryCenterRegistry.getInstance().getServerInstallationPath());
		HttpURLConnection http = (HttpURLConnection) URI.create("http://" + hostname + ":" + port + "/").toURL().openConnection();
		assertEquals(200, http.getResponseCode());
	}

	private String title(TextKey key) {
		return config.get(key);
	}
}
