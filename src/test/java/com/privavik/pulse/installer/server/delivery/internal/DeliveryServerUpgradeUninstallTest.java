/*
 * End-to-end tests of upgrading and uninstalling the delivery server through Installer and
 * WizardDriver. An older version is simulated by copying the payload and rewriting server.version
 * inside server.zip. Upgrades then run with empty settings, so every value must come from the
 * existing installation. get polls the server's root page until it answers. cleanUp restores
 * user.home, stops the server, and removes the init script and its rc links when the script names
 * this test's install directory. The service test runs only as root on a system with System V rc
 * directories.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.delivery.server.installer.processor.DeliveryServerReadPreUpgradeValuesProcessor;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.runtime.ContextRegistry;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.runtime.Installer;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryServerUpgradeUninstallTest {

	private static final String PAYLOAD = "target/payload/delivery-server";
	/**
	 * A fixed system path shared by every run. The service test therefore refuses to start when
	 * the file already exists, and cleanUp deletes it only when it names this install.
	 */
	private static final File SCRIPT = new File("/etc/init.d/privavik-sdc");

	@TempDir
	Path temp;

	private String home;
	private File install;
	private File data;
	private String hostname;
	private int port;

	@BeforeEach
	void redirectHome() throws IOException {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		home = redirectUserHome(temp);
		install = temp.resolve("install").toFile();
		data = temp.resolve("data").toFile();
		// One free port per test, used for the install and for every later request.
		port = freePort();
	}

	@AfterEach
	void cleanUp() throws Exception {
		System.setProperty("user.home", home);
		stopDeliveryServer(install);
		if (SCRIPT.isFile() && Files.readString(SCRIPT.toPath()).contains(install.getPath())) {
			for (int level = 0; level <= 6; level++) {
				// level % 6 < 2 holds for levels 0, 1 and 6, which get K85 links, while levels 2
				// to 5 get S85; the service test checks the same layout.
				new File("/etc/rc" + level + ".d/" + (level % 6 < 2 ? "K85" : "S85") + SCRIPT.getName()).delete();
			}
			SCRIPT.delete();
		}
	}

	@Test
	void upgradeKeepsTheOldSettingsAndRelaunchesTheNewVersion() throws Exception {
		assertEquals(0, install(olderPayload("0.9.0"), false));
		assertEquals("Delivery Server 0.9.0", get());
		// A file in the data directory that the upgrade must leave alone.
		Files.writeString(data.toPath().resolve("kept.txt"), "user data");

		// With empty properties, the upgrade has to take the port, hostname and data directory
		// from the existing installation.
		assertEquals(0, run("delivery-server", "--unattended", store(new Properties(), temp), "--data", PAYLOAD));

		assertEquals("Delivery Server 1.0.0", get());
		Properties config = load(new File(install, "server/configuration/config.ini"));
		assertEquals("1.0.0", config.getProperty("server.version"));
		assertEquals(String.valueOf(port), config.getProperty("listening.port"));
		assertEquals(hostname, config.getProperty("server.hostname"));
		assertEquals(data.getAbsolutePath(), config.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		assertEquals("1.0.0", load(new File(install, ".control")).getProperty("server.version"));
		assertEquals("user data", Files.readString(data.toPath().resolve("kept.txt")));
		String log = Files.readString(data.toPath().resolve("logs/server-details-0.log"));
		// The log must show the old server started and stopped before the new one started.
		assertTrue(log.contains("0.9.0 started") && log.contains("stopped") && log.contains("1.0.0 started"), log);
		assertEquals(install.getAbsoluteFile(), DeliveryCenterRegistry.getInstance().getServerInstallationPath());

		// the same version again: nothing to do
		assertEquals(0, run("delivery-server", "--unattended", store(new Properties(), temp), "--data", PAYLOAD));
		// An unchanged log shows the second run neither stopped nor restarted the server.
		assertEquals(log, Files.readString(data.toPath().resolve("logs/server-details-0.log")));
	}

	@Test
	void upgradeOnMariaDbKeepsTheSchemaTheUrlNames() throws Exception {
		String url = "jdbc:mysql://" + env("INSTALLER_TEST_MYSQL_HOST") + ":" + env("INSTALLER_TEST_MYSQL_PORT") + "/";
		// Named after the port chosen for this run.
		String schema = "sdc_upgrade_" + port;
		Properties database = new Properties();
		database.setProperty("database.engine", "installed");
		database.setProperty("database.type", "mysql");
		// Unlike the install test, the URL here includes the schema, and the upgrade must keep it
		// as is.
		database.setProperty("database.url", url + schema);
		database.setProperty("database.hostname", "localhost");
		database.setProperty("database.port", env("INSTALLER_TEST_MYSQL_PORT"));
		database.setProperty("database.username", env("INSTALLER_TEST_MYSQL_USER"));
		database.setProperty("database.password", env("INSTALLER_TEST_MYSQL_PASSWORD"));
		database.setProperty("database.schema", schema);
		try (Connection connection = mariadb()) {
			connection.createStatement().execute("CREATE DATABASE " + schema);
			try {
				assertEquals(0, install(olderPayload("0.9.0"), false, database));
				// the installed connection URL names the database host and port
				ContextRegistry contexts = Installer.createContexts(null, new Properties(), null);
				contexts.getContext(IBaseDirectoryContext.class).setBaseDirectory(install);
				DeliveryServerReadPreUpgradeValuesProcessor read = new DeliveryServerReadPreUpgradeValuesProcessor();
				read.init(contexts, "read", Set.of());
				read.run(new NullProgressMonitor());
				IDatabaseConnectionSettingsContext settings = contexts.getContext(IDatabaseConnectionSettingsContext.class);
				// Host and port are expected from the installed URL, not from database.hostname,
				// which was localhost.
				assertEquals(env("INSTALLER_TEST_MYSQL_HOST") + ":" + env("INSTALLER_TEST_MYSQL_PORT"), settings.getHostname() + ":" + settings.getPort());
				// the schema of version 1, before the upgrade script adds the description
				connection.createStatement().execute("ALTER TABLE " + schema + ".SDCPROPERTY DROP COLUMN DESCRIPTION");
				// Setting VERSION back to 1 makes the upgrade see an old schema.
				connection.createStatement().execute("UPDATE " + schema + ".SDCSCHEMAVERSION SET VERSION = 1");
				assertEquals(0, run("delivery-server", "--unattended", store(new Properties(), temp), "--data", PAYLOAD));

				assertEquals("Delivery Server 1.0.0", get());
				assertEquals(url + schema, load(new File(install, "server/configuration/sdc-mysql.conf")).getProperty("pulse.jdbc.url"));
				ResultSet rows = connection.createStatement().executeQuery("SELECT VERSION FROM " + schema + ".SDCSCHEMAVERSION");
				assertTrue(rows.next());
				assertEquals(new ConfigurationContextImpl("delivery-server").get(CheckDatabaseSchemaKeys.VERSION), rows.getInt(1));
				assertFalse(rows.next());
				// Succeeds only if the upgrade added the DESCRIPTION column back; close releases
				// the result set.
				connection.createStatement().executeQuery("SELECT DESCRIPTION FROM " + schema + ".SDCPROPERTY").close();
			} finally {
				connection.createStatement().execute("DROP DATABASE IF EXISTS " + schema);
			}
		}
	}

	@Test
	void uninstallWizardStopsTheServerAndRemovesItButKeepsTheData() throws Exception {
		assertEquals(0, install(PAYLOAD, false));
		assertEquals("Delivery Server 1.0.0", get());
		// The lambda walks the uninstall wizard: it expects the page titled UNINSTALLED_TITLE and
		// then presses next.
		assertEquals(0, WizardDriver.run(new String[] { "delivery-server-uninstall", "--data", PAYLOAD }, new ConfigurationContextImpl("delivery-server"), w -> {
			w.page(ServerStateKeys.UNINSTALLED_TITLE);
			w.next();
		}));

		assertFalse(stillAnswers(hostname, port));
		assertFalse(install.exists());
		assertNull(DeliveryCenterRegistry.getInstance().getServerInstallationPath());
		// The logs and the database in the data directory must survive removal of the install
		// directory.
		assertTrue(new File(data, "logs/server-details-0.log").isFile());
		assertTrue(new File(data, "database/derby.properties").isFile());
	}

	@Test
	void serviceInstallStartsTheServerThroughTheInitScript() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")) && new File("/etc/rc2.d").isDirectory(), "needs root and System V rc directories");
		assumeTrue(!SCRIPT.exists(), SCRIPT + " exists already");
		assertEquals(0, install(PAYLOAD, true));
		assertEquals("Delivery Server 1.0.0", get());
		String script = Files.readString(SCRIPT.toPath());
		// The script must change into the server directory and start the launcher with nohup.
		assertTrue(script.contains("cd \"" + new File(install, "server") + "\" && nohup \"./deliveryCenterServer\""), script);
		for (int level = 0; level <= 6; level++) {
			Path link = Path.of("/etc/rc" + level + ".d/" + (level % 6 < 2 ? "K85" : "S85") + SCRIPT.getName());
			// Every runlevel link must point at the script.
			assertEquals(SCRIPT.toPath(), Files.readSymbolicLink(link));
		}
		assertEquals("true", load(new File(install, "server/configuration/config.ini")).getProperty("server.installation.asService"));

		// Stopping and starting through the script, each with exit status 0, shows that the script
		// controls the installed server.
		assertEquals(0, new ProcessBuilder(SCRIPT.getPath(), "stop").inheritIO().start().waitFor());
		assertFalse(stillAnswers(hostname, port));
		assertEquals(0, new ProcessBuilder(SCRIPT.getPath(), "start").inheritIO().start().waitFor());
		assertEquals("Delivery Server 1.0.0", get());

		assertEquals(0, run("delivery-server-uninstall", "--unattended", store(new Properties(), temp), "--data", PAYLOAD));
		assertFalse(stillAnswers(hostname, port));
		assertFalse(SCRIPT.exists());
		// NOFOLLOW_LINKS makes a dangling link left behind still count as existing.
		assertFalse(Files.exists(Path.of("/etc/rc2.d/S85" + SCRIPT.getName()), LinkOption.NOFOLLOW_LINKS));
		assertFalse(install.exists());
	}

	private int install(String payload, boolean service) throws IOException {
		// Without extra database settings, the bundled engine is used.
		return install(payload, service, new Properties());
	}

	private int install(String payload, boolean service, Properties database) throws IOException {
		Properties settings = deliverySettings(install, data, hostname, port, "admin", service);
		settings.setProperty("database.engine", "bundled");
		// Added last, so the given database settings override the bundled engine.
		settings.putAll(database);
		return run("delivery-server", "--unattended", store(settings, temp), "--data", payload);
	}

	private static int run(String... args) {
		return Installer.run(args);
	}

	/** The payload with the server's config.ini claiming an older version. */
	private String olderPayload(String version) throws IOException {
		// Copies every payload file into temp/older, then overwrites the copied server.zip with a
		// rewritten archive.
		Path older = Files.createDirectories(temp.resolve("older"));
		for (File file : new File(PAYLOAD).listFiles()) {
			Files.copy(file.toPath(), older.resolve(file.getName()));
		}
		try (ZipFile zip = new ZipFile(new File(PAYLOAD, "server.zip"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(older.resolve("server.zip").toFile()))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				byte[] bytes = zip.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("server/configuration/config.ini")) {
					// ISO-8859-1 maps each byte to one char and back, so the rest of config.ini
					// keeps its exact bytes. The regex replaces only to the end of the line,
					// because . does not match line breaks.
					bytes = new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("server.version=.*", "server.version=" + version)
							.getBytes(StandardCharsets.ISO_8859_1);
				}
				// New entries are built from the name alone, so only names and contents carry
				// over; closing the stream finishes the archive.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(bytes);
			}
		}
		return older.toString();
	}

	private String get() throws Exception {
		// Retries every 100 ms and rethrows after 301 failed attempts, about 30 seconds, which
		// waits for the server to come up.
		for (int i = 0;; i++) {
			try (InputStream in = URI.create("http://" + hostname + ":" + port + "/").toURL().openStream()) {
				// The trimmed page text carries the name and version the tests compare.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				if (i == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
