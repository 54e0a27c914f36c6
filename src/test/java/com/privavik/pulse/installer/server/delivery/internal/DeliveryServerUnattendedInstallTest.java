/*
 * End-to-end tests of the unattended delivery-server install, run through Installer with a stored
 * properties file and the payload directory. Each test redirects the user home into a temporary
 * directory; afterwards the home is restored and any server left under the install directory is
 * stopped. The tests cover the bundled embedded database with a server launch, and a MariaDB
 * database reached through environment settings. They also cover an elevated rerun that restores
 * saved contexts and runs only the install step, and an empty hostname that must be refused.
 * Database tests use random schema names and drop them in finally blocks.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.elevation.ElevatedProgressModule;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.ContextRegistry;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.runtime.Installer;
import com.privavik.pulse.installer.runtime.InstallerDefinition;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.DeliveryCenterInstallElevatedIfNeededProgressModule;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseConnectivityProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;
import com.privavik.pulse.installer.server.delivery.processor.DeliveryServerUnattendedCheckSettingsKeys;
import com.privavik.pulse.installer.server.delivery.processor.DeliveryServerUnattendedCheckSettingsProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryServerUnattendedInstallTest {

	/**
	 * A relative path, so the tests expect to run from the project directory with the payload
	 * already present there.
	 */
	private static final String PAYLOAD = "target/payload/delivery-server";

	@TempDir
	Path temp;

	private String home;
	private File install;
	private File data;

	@BeforeEach
	void redirectHome() throws IOException {
		// Keeps the previous user.home so that stopServer can restore it.
		home = redirectUserHome(temp);
		install = temp.resolve("install").toFile();
		data = temp.resolve("data").toFile();
	}

	@AfterEach
	void stopServer() throws Exception {
		// Restored before stopping, so the real home is back even if stopping throws.
		System.setProperty("user.home", home);
		stopDeliveryServer(install);
	}

	@Test
	void installsWithTheEmbeddedDatabaseAndLaunchesTheServer() throws Exception {
		// The hostname comes from the environment because the server has to answer on it for the
		// HTTP check below.
		String hostname = env("INSTALLER_TEST_HOSTNAME");
		int port = freePort();
		Properties settings = settings(hostname, port);
		settings.setProperty("database.engine", "bundled");
		// 0 is the success exit status; the last test expects 1 for a refused install.
		assertEquals(0, install(settings));

		File server = new File(install, "server");
		assertTrue(new File(server, "deliveryCenterServer").canExecute());
		assertTrue(new File(server, "plugins/deliveryCenterServer.jar").isFile());
		assertTrue(new File(data, "database/derby.properties").isFile());
		assertTrue(Files.readString(new File(data, "system-config/users.xml").toPath()).contains("name=\"Ada Admin\""));
		Properties config = load(new File(server, "configuration/config.ini"));
		assertEquals(String.valueOf(port), config.getProperty("listening.port"));
		assertEquals(hostname, config.getProperty("server.hostname"));
		assertEquals(data.getAbsolutePath(), config.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		assertEquals("true", config.getProperty("com.privavik.pulse.server.delivery.use.embedded.db"));
		assertEquals(new File(server, "configuration/sdc-derby.conf").getAbsolutePath(), config.getProperty("sdc.configfile"));
		assertEquals(new File(install, ".control").getAbsolutePath(), config.getProperty("pulse.control.file"));
		// The stored admin password is expected as the hex MD5 digest of a password string
		// followed by a fixed suffix, computed here independently of the installer.
		byte[] digest = MessageDigest.getInstance("MD5").digest(("secret-pass" + "one1nst4ll").getBytes(StandardCharsets.UTF_8));
		assertEquals(HexFormat.of().formatHex(digest), load(new File(data, "system-config/private/passwords")).getProperty("admin"));
		// The registry file is expected under the redirected home, which keeps the real home
		// untouched.
		assertTrue(temp.resolve("home/.privavik/delivery-center.properties").toFile().isFile());
		assertEquals(install.getAbsoluteFile(), DeliveryCenterRegistry.getInstance().getServerInstallationPath());

		// A 200 response shows the server was launched and listens on the configured host and
		// port; once stopped, it must no longer answer.
		assertEquals(200, responseCode("http://" + hostname + ":" + port + "/"));
		assertTrue(new File(data, "logs/server-details-0.log").isFile());
		stopDeliveryServer(install);
		assertFalse(stillAnswers(hostname, port));
	}

	@Test
	void installsOnMariaDbAndRecordsTheSchemaVersion() throws Exception {
		// Eight characters of a random UUID keep parallel or leftover runs from sharing a schema.
		String schema = "sdc_test_" + UUID.randomUUID().toString().substring(0, 8);
		Properties settings = mariaDbSettings(schema);
		try (Connection connection = mariadb()) {
			try {
				assertEquals(0, install(settings));
				assertSchemaVersion(connection, schema);
				Properties conf = load(new File(install, "server/configuration/sdc-mysql.conf"));
				assertEquals(settings.getProperty("database.url"), conf.getProperty("pulse.jdbc.url"));
				assertEquals(env("INSTALLER_TEST_MYSQL_USER"), conf.getProperty("pulse.jdbc.user"));
			} finally {
				// Dropped whether or not the install succeeded.
				connection.createStatement().execute("DROP DATABASE IF EXISTS " + schema);
			}
		}
	}

	/**
	 * The elevated copy of the wizard: the parent's answers and checked database settings, written and restored
	 * into a fresh run, which reopens the database connection and runs only the install step.
	 */
	@Test
	void elevatedCopyRunsTheInstallStepWithTheParentsValues() throws Exception {
		String schema = "sdc_test_" + UUID.randomUUID().toString().substring(0, 8);
		InstallerDefinition wizard = Installers.create("delivery-server", false);
		// The parent registry gets the MariaDB settings and the payload but never runs as a whole.
		// Only the two check processors run on it, and each must yield NEXT.
		ContextRegistry parent = Installer.createContexts(wizard, mariaDbSettings(schema), new File(PAYLOAD));
		for (Processor processor : new Processor[] { new DeliveryServerUnattendedCheckSettingsProcessor(), new CheckDatabaseConnectivityProcessor() }) {
			processor.init(parent, processor.getClass().getSimpleName(), null);
			assertEquals(SequenceResult.createNext(), processor.run(new NullProgressMonitor()));
		}
		File state = temp.resolve("state").toFile();
		File report = temp.resolve("report").toFile();
		// save writes the parent's context state to a file, which the elevated run reads back
		// through STATE_PROPERTY.
		parent.save(state);
		// Three system properties name the step to run by its simple class name, the report file
		// to write and the state file to read.
		System.setProperty(ElevatedProgressModule.STEP_PROPERTY, DeliveryCenterInstallElevatedIfNeededProgressModule.class.getSimpleName());
		System.setProperty(ElevatedProgressModule.REPORT_PROPERTY, report.getPath());
		System.setProperty(ElevatedProgressModule.STATE_PROPERTY, state.getPath());
		try (Connection connection = mariadb()) {
			try {
				// The properties are null, so every value must come from the restored state; the
				// report must contain the line result NEXT.
				assertEquals(0, Installer.run(wizard, null, new File(PAYLOAD), null));
				assertTrue(Files.readAllLines(report.toPath()).contains("result NEXT"));
				assertSchemaVersion(connection, schema);
				assertEquals(data.getAbsolutePath(), load(new File(install, "server/configuration/config.ini"))
						.getProperty("com.privavik.pulse.server.delivery.data.dir"));
			} finally {
				// Cleared in finally, because later Installer.run calls in the same JVM would
				// otherwise still see them.
				System.clearProperty(ElevatedProgressModule.STEP_PROPERTY);
				System.clearProperty(ElevatedProgressModule.REPORT_PROPERTY);
				System.clearProperty(ElevatedProgressModule.STATE_PROPERTY);
				connection.createStatement().execute("DROP DATABASE IF EXISTS " + schema);
			}
		}
	}

	@Test
	void anEmptyHostnameEndsWithTheConfiguredErrorAndStatusOne() throws Exception {
		// An empty hostname must fail the settings check: stderr must name the configured
		// ERROR_INVALID_SETTINGS text and the key, and nothing may be installed or registered.
		Properties settings = settings("", freePort());
		settings.setProperty("database.engine", "bundled");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream original = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			assertEquals(1, install(settings));
		} finally {
			System.setErr(original);
		}
		// Reading the message from the configuration keeps the test independent of its wording.
		String invalid = new ConfigurationContextImpl("delivery-server").get(DeliveryServerUnattendedCheckSettingsKeys.ERROR_INVALID_SETTINGS);
		assertTrue(err.toString().contains(invalid) && err.toString().contains("server.hostname"), err.toString());
		assertFalse(install.exists());
		assertNull(DeliveryCenterRegistry.getInstance().getServerInstallationPath());
	}

	private Properties mariaDbSettings(String schema) throws IOException {
		Properties settings = settings(env("INSTALLER_TEST_HOSTNAME"), freePort());
		// The launch is skipped, so the MariaDB tests need no HTTP check.
		settings.setProperty("server.skip.launch", "true");
		settings.setProperty("database.engine", "installed");
		settings.setProperty("database.type", "mysql");
		// The URL ends at the server root without a schema; the schema is given separately through
		// database.schema.
		settings.setProperty("database.url", "jdbc:mysql://" + env("INSTALLER_TEST_MYSQL_HOST") + ":" + env("INSTALLER_TEST_MYSQL_PORT") + "/");
		// the privilege check looks the user up in MYSQL.USER by this host; .ci/run grants it on localhost
		settings.setProperty("database.hostname", "localhost");
		settings.setProperty("database.port", env("INSTALLER_TEST_MYSQL_PORT"));
		settings.setProperty("database.username", env("INSTALLER_TEST_MYSQL_USER"));
		settings.setProperty("database.password", env("INSTALLER_TEST_MYSQL_PASSWORD"));
		settings.setProperty("database.schema", schema);
		return settings;
	}

	private static void assertSchemaVersion(Connection connection, String schema) throws Exception {
		// Exactly one row is expected, holding the VERSION value configured for delivery-server.
		ResultSet rows = connection.prepareStatement("SELECT VERSION FROM " + schema + ".SDCSCHEMAVERSION").executeQuery();
		assertTrue(rows.next());
		assertEquals(new ConfigurationContextImpl("delivery-server").get(CheckDatabaseSchemaKeys.VERSION), rows.getInt(1));
		assertFalse(rows.next());
	}

	private Properties settings(String hostname, int port) {
		// Every test here uses the admin name Admin and no service install.
		return deliverySettings(install, data, hostname, port, "Admin", false);
	}

	private int install(Properties settings) throws IOException {
		// Stores the settings as a file under temp and passes its path after --unattended,
		// followed by the payload directory.
		return Installer.run(new String[] { "delivery-server", "--unattended", store(settings, temp), "--data", PAYLOAD });
	}
}
