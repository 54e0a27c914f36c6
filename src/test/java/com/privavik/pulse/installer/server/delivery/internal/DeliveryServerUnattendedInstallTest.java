package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.runtime.Installer;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;
import com.privavik.pulse.installer.server.delivery.processor.DeliveryServerUnattendedCheckSettingsKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryServerUnattendedInstallTest {

	private static final String PAYLOAD = "target/payload/delivery-server";

	@TempDir
	Path temp;

	private String home;
	private File install;
	private File data;

	@BeforeEach
	void redirectHome() throws IOException {
		home = redirectUserHome(temp);
		install = temp.resolve("install").toFile();
		data = temp.resolve("data").toFile();
	}

	@AfterEach
	void stopServer() throws Exception {
		System.setProperty("user.home", home);
		stopDeliveryServer(install);
	}

	@Test
	void installsWithTheEmbeddedDatabaseAndLaunchesTheServer() throws Exception {
		String hostname = env("INSTALLER_TEST_HOSTNAME");
		int port = freePort();
		Properties settings = settings(hostname, port);
		settings.setProperty("database.engine", "bundled");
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
		byte[] digest = MessageDigest.getInstance("MD5").digest(("secret-pass" + "one1nst4ll").getBytes(StandardCharsets.UTF_8));
		assertEquals(HexFormat.of().formatHex(digest), load(new File(data, "system-config/private/passwords")).getProperty("admin"));
		assertTrue(temp.resolve("home/.privavik/delivery-center.properties").toFile().isFile());
		assertEquals(install.getAbsoluteFile(), DeliveryCenterRegistry.getInstance().getServerInstallationPath());

		assertEquals(200, responseCode("http://" + hostname + ":" + port + "/"));
		assertTrue(new File(data, "logs/server-details-0.log").isFile());
		stopDeliveryServer(install);
		assertFalse(stillAnswers(hostname, port));
	}

	@Test
	void installsOnMariaDbAndRecordsTheSchemaVersion() throws Exception {
		String host = env("INSTALLER_TEST_MYSQL_HOST");
		String user = env("INSTALLER_TEST_MYSQL_USER");
		String password = env("INSTALLER_TEST_MYSQL_PASSWORD");
		String url = "jdbc:mysql://" + host + ":" + env("INSTALLER_TEST_MYSQL_PORT") + "/";
		String schema = "sdc_test_" + UUID.randomUUID().toString().substring(0, 8);
		Properties settings = settings(env("INSTALLER_TEST_HOSTNAME"), freePort());
		settings.setProperty("server.skip.launch", "true");
		settings.setProperty("database.engine", "installed");
		settings.setProperty("database.type", "mysql");
		settings.setProperty("database.url", url);
		// the privilege check looks the user up in MYSQL.USER by this host; .ci/run grants it on localhost
		settings.setProperty("database.hostname", "localhost");
		settings.setProperty("database.port", env("INSTALLER_TEST_MYSQL_PORT"));
		settings.setProperty("database.username", user);
		settings.setProperty("database.password", password);
		settings.setProperty("database.schema", schema);
		try (Connection connection = mariadb()) {
			try {
				assertEquals(0, install(settings));
				PreparedStatement version = connection.prepareStatement("SELECT VERSION FROM " + schema + ".SDCSCHEMAVERSION");
				ResultSet rows = version.executeQuery();
				assertTrue(rows.next());
				assertEquals(new ConfigurationContextImpl("delivery-server").get(CheckDatabaseSchemaKeys.VERSION), rows.getInt(1));
				assertFalse(rows.next());
				Properties conf = load(new File(install, "server/configuration/sdc-mysql.conf"));
				assertEquals(url, conf.getProperty("pulse.jdbc.url"));
				assertEquals(user, conf.getProperty("pulse.jdbc.user"));
			} finally {
				connection.createStatement().execute("DROP DATABASE IF EXISTS " + schema);
			}
		}
	}

	@Test
	void anEmptyHostnameEndsWithTheConfiguredErrorAndStatusOne() throws Exception {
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
		String invalid = new ConfigurationContextImpl("delivery-server").get(DeliveryServerUnattendedCheckSettingsKeys.ERROR_INVALID_SETTINGS);
		assertTrue(err.toString().contains(invalid) && err.toString().contains("server.hostname"), err.toString());
		assertFalse(install.exists());
		assertNull(DeliveryCenterRegistry.getInstance().getServerInstallationPath());
	}

	private Properties settings(String hostname, int port) {
		return deliverySettings(install, data, hostname, port, "Admin", false);
	}

	private int install(Properties settings) throws IOException {
		return Installer.run(new String[] { "delivery-server", "--unattended", store(settings, temp), "--data", PAYLOAD });
	}
}
