package com.privavik.pulse.installer.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseEngineKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OfferSchemaRemovalKeys;
import com.privavik.pulse.installer.server.delivery.module.OrganizationBrandingKeys;
import com.privavik.pulse.installer.server.delivery.module.SampleConfigurationKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrade and uninstallation of a Pulse server that the pulse-server wizard installed on PostgreSQL.
 */
class PulseServerUpgradeUninstallTest {

	private static final String PAYLOAD = "target/payload/pulse-server";
	private static final String SETUP_PASSWORD = "setup-secret";

	private final ConfigurationContextImpl config = new ConfigurationContextImpl("pulse-server");

	@TempDir
	Path temp;

	private String hostname;
	private File www;
	private int webPort;
	private Process nginx;
	private File install;
	private int port;

	@BeforeEach
	void install() throws Exception {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		www = Files.createDirectories(temp.resolve("www")).toFile();
		webPort = freePort();
		Path conf = temp.resolve("nginx.conf");
		Files.writeString(conf, "daemon off; master_process off; pid " + temp.resolve("nginx.pid") + ";\nevents {}\n"
				+ "http { access_log off; server { listen " + webPort + "; root " + www + "; } }\n");
		nginx = new ProcessBuilder("nginx", "-p", temp.toString(), "-c", conf.toString(), "-e", temp.resolve("nginx.log").toString())
				.inheritIO().start();
		while (!answers(webPort)) {
			assertTrue(nginx.isAlive(), "nginx stopped");
			Thread.sleep(100);
		}
		cleanDatabase();
		install = temp.resolve("install").toFile();
		port = freePort();
		assertEquals(0, WizardDriver.run(new String[] { "pulse-server", "--data", PAYLOAD }, title(GenericErrorKeys.TITLE), w -> {
			w.page(title(DirectorySelectionKeys.TITLE));
			w.type("directory", 0, install.getPath());
			w.type("hostport", 0, hostname);
			w.type("hostport", 1, String.valueOf(port));
			w.next();
			webServerAndBranding(w);
			w.page(title(SetupUserPasswordKeys.TITLE));
			w.type("body", 0, SETUP_PASSWORD);
			w.type("body", 1, SETUP_PASSWORD);
			w.next();
			w.page(title(SampleConfigurationKeys.TITLE));
			w.next();
			w.page(title(ConfigureDatabaseEngineKeys.TITLE));
			w.click("INSTALLED");
			w.next();
			w.page(title(ConfigureDatabaseSettingsKeys.TITLE));
			w.select("PostgreSQL");
			w.type("server", 0, env("INSTALLER_TEST_PG_HOST"));
			w.type("server", 1, env("INSTALLER_TEST_PG_PORT"));
			w.type("body", -2, env("INSTALLER_TEST_PG_USER"));
			w.type("body", -1, env("INSTALLER_TEST_PG_PASSWORD"));
			w.next();
			finish(w);
		}));
		assertTrue(answers(port));
	}

	@AfterEach
	void stop() throws Exception {
		try {
			if (new File(install, "bin/pulseServer").isFile()) {
				assertTrue(new ProcessBuilder(new File(install, "bin/pulseServer").getPath(), "--stop").inheritIO().start()
						.waitFor(60, TimeUnit.SECONDS));
			}
		} finally {
			nginx.destroy();
			nginx.waitFor(10, TimeUnit.SECONDS);
			cleanDatabase();
		}
	}

	@Test
	void upgradesASchemaOneVersionBackAndRelaunchesTheServer() throws Exception {
		int version = config.get(CheckDatabaseSchemaKeys.VERSION);
		try (Connection db = pg("pulse2")) {
			db.createStatement().execute("UPDATE PULSE2.PULSE2SCHEMAVERSION SET VERSION = " + (version - 1));
			db.createStatement().execute("ALTER TABLE PULSE2.UPDATESITEMETACACHE DROP COLUMN MIRRORSHASH");
		}
		String pid = Files.readString(install.toPath().resolve("bin/pulseServer.pid"));
		// the web server page takes only a web root without the content of the earlier run
		deleteTree(new File(www, "content"));
		String wrong = config.get(SetupUserPasswordKeys.ERROR_WRONG_PASSWORD);
		assertEquals(0, WizardDriver.run(new String[] { "pulse-server-upgrade", install.getPath(), "--data", PAYLOAD },
				title(GenericErrorKeys.TITLE), w -> {
					w.page(title(ConfigureDatabaseSettingsKeys.TITLE));
					w.next();
					w.page(title(SetupUserPasswordKeys.TITLE));
					for (String password : new String[] { "wrong-secret", SETUP_PASSWORD }) {
						w.type("body", 0, password);
						w.type("body", 1, password);
						w.next();
						if (!password.equals(SETUP_PASSWORD)) {
							w.find(Label.class, null, wrong);
						}
					}
					webServerAndBranding(w);
					finish(w);
				}));
		try (Connection db = pg("pulse2")) {
			assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'updatesitemetacache' AND column_name = 'mirrorshash'"));
		}
		assertTrue(answers(port));
		assertNotEquals(pid, Files.readString(install.toPath().resolve("bin/pulseServer.pid")));
		// the launcher settings still name the configuration, where a later run reads it
		Matcher conf = Pattern.compile("-Dpulse.configfile=(.*)").matcher(Files.readString(install.toPath().resolve("bin/pulseServer.ini")));
		assertTrue(conf.find());
		assertEquals(new File(install, "configuration/pulse-postgres.conf"), new File(conf.group(1)));
	}

	@Test
	void uninstallDropsTheDatabaseAndUserOnlyWhenAsked() throws Exception {
		try (Connection db = pg("pulse2")) {
			// a schema this installer could not upgrade does not keep it from uninstalling
			db.createStatement().execute("UPDATE PULSE2.PULSE2SCHEMAVERSION SET VERSION = 0");
		}
		for (boolean remove : new boolean[] { false, true }) {
			try (Connection db = pg("postgres")) {
				// the connections the earlier runs in this process left open, which their own processes would close
				db.createStatement().execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = 'pulse2'");
			}
			assertEquals(0, WizardDriver.run(new String[] { "pulse-server-uninstall", install.getPath(), "--data", PAYLOAD },
					title(GenericErrorKeys.TITLE), w -> {
						w.page(title(OfferSchemaRemovalKeys.TITLE));
						if (remove) {
							w.click("option");
						}
						w.next();
						if (remove) {
							w.page(title(ConfigureDatabaseSettingsKeys.TITLE));
							w.type("body", -2, env("INSTALLER_TEST_PG_USER"));
							w.type("body", -1, env("INSTALLER_TEST_PG_PASSWORD"));
							w.next();
						}
					}));
			assertFalse(answers(port));
			try (Connection db = pg("postgres")) {
				assertEquals(remove ? 0 : 1, count(db, "SELECT COUNT(*) FROM pg_database WHERE datname = 'pulse2'"));
				assertEquals(remove ? 0 : 1, count(db, "SELECT COUNT(*) FROM pg_roles WHERE rolname = 'pulse2'"));
			}
		}
	}

	private void webServerAndBranding(WizardDriver w) {
		w.page(title(ConfigureWebServerSettingsKeys.TITLE));
		w.type("body", 1, String.valueOf(webPort));
		w.type("body", 2, www.getPath());
		w.next();
		w.page(title(OrganizationBrandingKeys.TITLE));
		w.type("body", 0, "Example Organization");
		w.type("body", 1, "example");
		w.next();
	}

	private void finish(WizardDriver w) {
		w.page(title(ServerInstallSuccessKeys.SUCCESS_TITLE));
		w.click("showtoc");
		w.next();
	}

	private String title(TextKey key) {
		return config.get(key);
	}

	private static void cleanDatabase() throws SQLException {
		try (Connection db = pg("postgres")) {
			db.createStatement().execute("DROP DATABASE IF EXISTS pulse2 WITH (FORCE)");
			db.createStatement().execute("DROP ROLE IF EXISTS pulse2");
		}
	}

	private static Connection pg(String database) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + env("INSTALLER_TEST_PG_HOST") + ":" + env("INSTALLER_TEST_PG_PORT") + "/"
				+ database, env("INSTALLER_TEST_PG_USER"), env("INSTALLER_TEST_PG_PASSWORD"));
	}

	private static int count(Connection db, String query) throws SQLException {
		ResultSet rows = db.createStatement().executeQuery(query);
		assertTrue(rows.next(), query);
		return rows.getInt(1);
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			deleteTree(child);
		}
		file.delete();
	}

	private static String env(String name) {
		String value = System.getenv(name);
		assumeTrue(value != null, name + " is not set: run the tests through .ci/run");
		return value;
	}

	private boolean answers(int port) {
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
