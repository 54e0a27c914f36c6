package com.privavik.pulse.installer.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.choice.InstallModeKeys;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigureBundledDatabaseKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OrganizationBrandingKeys;
import com.privavik.pulse.installer.server.delivery.module.SampleConfigurationKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pulse-server-private-label wizard: the database comes from the install options, the Pulse
 * server serves the downloads from its web root and the manager's installers are built too.
 */
class PulseServerPrivateLabelWizardTest {

	private static final String[] ARGS = { "pulse-server-private-label", "--data", "target/payload/pulse-server" };
	private static final String DATA = "database/postgresql-9.0.4/data";

	private final ConfigurationContextImpl config = new ConfigurationContextImpl("pulse-server", "pulse-server-private-label");

	@TempDir
	Path temp;

	private String hostname;
	private File install;
	private int port;

	@BeforeEach
	void clean() throws Exception {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		install = temp.resolve("install").toFile();
		port = freePort();
		cleanDatabase();
	}

	@AfterEach
	void stop() throws Exception {
		try {
			if (answers(hostname, port)) {
				run(new File(install, "bin/pulseServer").getPath(), "--stop");
			}
			if (new File(install, DATA + "/postmaster.pid").exists()) {
				run(new File(install, "database/postgresql-9.0.4/bin/pg_ctl").getPath(), "stop", "-w", "-m", "fast", "-D",
						new File(install, DATA).getPath());
			}
		} finally {
			cleanDatabase();
		}
	}

	@Test
	void buildsTheManagerOnTheBundledDatabaseAndServesTheDownloads() throws Exception {
		assertFalse(answers("localhost", 5432), "port 5432 is taken");
		assertEquals(0, WizardDriver.run(ARGS, title(GenericErrorKeys.TITLE), w -> {
			toOptions(w);
			w.click("option1");
			w.next();
			w.page(title(ConfigureBundledDatabaseKeys.TITLE));
			w.type("body", 0, "bundled-secret");
			w.type("body", 1, "bundled-secret");
			w.next();
			w.page(title(ServerInstallSuccessKeys.SUCCESS_TITLE));
			w.click("showtoc");
			w.next();
		}));
		File content = new File(install, "webRoot/content");
		assertTrue(new File(content, "manager/content.xml").isFile());
		assertTrue(new File(content, "installers/onemeta/manager/content.xml").isFile());
		assertTrue(Files.readString(new File(install, "bin/imported.log").toPath())
				.contains("installer\tall\t" + new File(install, "configuration/oneinstall-manager.properties")));
		String toc = Files.readString(new File(install, "index.html").toPath());
		assertTrue(toc.contains(new File(install, "configuration/manager-site.zip").toURI().toString()), toc);
		// the loaded configuration points at the content the server serves
		String web = "http://" + hostname + ":" + port + "/downloads/content/";
		for (String[] file : new String[][] { { "realms.xml", "content=\"" + web + "\"" }, { "sample.properties", "=" + web },
				{ "installer.properties", "=" + web + "installers/" }, { "public-catalog.xml", "site=\"" + web + "example-rcp/\"" } }) {
			assertTrue(Files.readString(new File(install, "configuration/" + file[0]).toPath()).contains(file[1]), file[0]);
		}
		assertEquals(200, ((HttpURLConnection) URI.create(web + "content.xml").toURL().openConnection()).getResponseCode());
		String downloads = web + "installers/";
		for (String file : new String[] { "oneinstall/manager-1.0-linux.run", "oneinstall/manager-1.0-win32.exe",
				"oneinstall/manager-1.0-macosx.dmg", "oneinstall-aux/manager-1.0-installer.html",
				"oneinstall-sites/manager-1.0-installer-onemeta-site.zip", "oneinstall/galileo-3.5-linux.run" }) {
			assertTrue(new File(content, "installers/" + file).isFile(), file);
			assertTrue(toc.contains("\"" + downloads + file + "\""), file);
			HttpURLConnection get = (HttpURLConnection) URI.create(downloads + file).toURL().openConnection();
			assertEquals(200, get.getResponseCode(), file);
		}
	}

	@Test
	void refusesAnExistingContentDirectory() throws Exception {
		File kept = new File(install, "webRoot/content/kept.html");
		assertTrue(kept.getParentFile().mkdirs());
		Files.writeString(kept.toPath(), "kept");
		assertEquals(1, WizardDriver.run(ARGS, title(GenericErrorKeys.TITLE), w -> {
			toOptions(w);
			w.click("option2");
			w.next();
			w.page(title(ConfigureDatabaseSettingsKeys.TITLE));
			w.select("PostgreSQL");
			w.type("server", 0, env("INSTALLER_TEST_PG_HOST"));
			w.type("server", 1, env("INSTALLER_TEST_PG_PORT"));
			w.type("body", -2, env("INSTALLER_TEST_PG_USER"));
			w.type("body", -1, env("INSTALLER_TEST_PG_PASSWORD"));
			w.next();
			w.page(title(GenericErrorKeys.TITLE));
			assertTrue(w.labels().contains("[" + kept.getParent() + "] already exists"), w.labels());
			w.next();
		}));
		assertEquals("kept", Files.readString(kept.toPath()));
		assertFalse(answers(hostname, port));
	}

	// Fills the pages up to the install options.
	private void toOptions(WizardDriver w) {
		w.page(title(DirectorySelectionKeys.TITLE));
		w.type("directory", 0, install.getPath());
		w.type("hostport", 0, hostname);
		w.type("hostport", 1, String.valueOf(port));
		w.next();
		w.page(title(OrganizationBrandingKeys.TITLE));
		w.type("body", 0, "Example Organization");
		w.type("body", 1, "example");
		w.next();
		w.page(title(SetupUserPasswordKeys.TITLE));
		w.type("body", 0, "setup-secret");
		w.type("body", 1, "setup-secret");
		w.next();
		w.page(title(SampleConfigurationKeys.TITLE));
		w.next();
		w.page(title(InstallModeKeys.TITLE));
	}

	private String title(TextKey key) {
		return config.get(key);
	}

	private static void cleanDatabase() throws SQLException {
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://" + env("INSTALLER_TEST_PG_HOST") + ":"
				+ env("INSTALLER_TEST_PG_PORT") + "/postgres", env("INSTALLER_TEST_PG_USER"), env("INSTALLER_TEST_PG_PASSWORD"))) {
			db.createStatement().execute("DROP DATABASE IF EXISTS pulse2 WITH (FORCE)");
			db.createStatement().execute("DROP ROLE IF EXISTS pulse2");
		}
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	private static String env(String name) {
		String value = System.getenv(name);
		assumeTrue(value != null, name + " is not set: run the tests through .ci/run");
		return value;
	}

	private static boolean answers(String hostname, int port) {
		try (Socket socket = new Socket(hostname, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
