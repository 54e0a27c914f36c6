package com.privavik.pulse.installer.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseEngineKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OrganizationBrandingKeys;
import com.privavik.pulse.installer.server.delivery.module.OverwriteDatabaseSchemaKeys;
import com.privavik.pulse.installer.server.delivery.module.SampleConfigurationKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;
import com.privavik.pulse.installer.server.delivery.processor.LoadCatalogKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pulse-server wizard on an existing database, driven through its pages, with Debian's nginx
 * serving the web root.
 */
class PulseServerWizardTest {

	private static final String[] ARGS = { "pulse-server", "--data", "target/payload/pulse-server" };
	private static final String SETUP_PASSWORD = "setup-secret";

	private final ConfigurationContextImpl config = new ConfigurationContextImpl("pulse-server");
	private final int version = config.get(CheckDatabaseSchemaKeys.VERSION);

	@TempDir
	Path temp;

	private String hostname;
	private File www;
	private int webPort;
	private Process nginx;
	private File install;
	private int port;

	@BeforeEach
	void startWebServer() throws Exception {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		www = Files.createDirectories(temp.resolve("www")).toFile();
		webPort = freePort();
		Path conf = temp.resolve("nginx.conf");
		Files.writeString(conf, "daemon off; master_process off; pid " + temp.resolve("nginx.pid") + ";\nevents {}\n"
				+ "http { access_log off; server { listen " + webPort + "; root " + www + "; } }\n");
		nginx = new ProcessBuilder("nginx", "-p", temp.toString(), "-c", conf.toString(), "-e", temp.resolve("nginx.log").toString())
				.inheritIO().start();
		while (!answers(hostname, webPort)) {
			assertTrue(nginx.isAlive(), "nginx stopped");
			Thread.sleep(100);
		}
		cleanDatabases();
	}

	@AfterEach
	void stop() throws Exception {
		try {
			stopServer();
		} finally {
			System.clearProperty("installer.path");
			nginx.destroy();
			nginx.waitFor(10, TimeUnit.SECONDS);
			cleanDatabases();
		}
	}

	@Test
	void configuresAndLaunchesTheServerOnPostgres() throws Exception {
		// the desktop's handler stand-in records the URL it is given
		Path handler = Files.createDirectories(temp.resolve("handler")).resolve("xdg-open");
		Files.writeString(handler, "#!/bin/sh\necho \"$1\" >> " + temp.resolve("opened.log") + "\n");
		assertTrue(handler.toFile().setExecutable(true));
		System.setProperty("installer.path", handler.getParent() + File.pathSeparator + System.getenv("PATH"));
		assertEquals(0, WizardDriver.run(ARGS, title(GenericErrorKeys.TITLE), w -> {
			toDatabase(w, "install");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(title(ServerInstallSuccessKeys.SUCCESS_TITLE));
			w.next();
		}));
		checkContent();
		try (Connection db = pg("pulse2")) {
			assertEquals(1, count(db, "SELECT COUNT(*) FROM pg_roles WHERE rolname = 'pulse2'"));
			assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
			assertEquals(port, count(db, "SELECT INTEGERVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.http.listening.port'"));
		}
		File conf = new File(install, "configuration/pulse-postgres.conf");
		Properties properties = load(conf);
		assertEquals("pulse2", properties.getProperty("pulse.jdbc.user"));
		assertEquals("jdbc:postgresql://" + env("INSTALLER_TEST_PG_HOST") + ":" + env("INSTALLER_TEST_PG_PORT") + "/pulse2",
				properties.getProperty("pulse.jdbc.url"));
		assertEquals(www.getAbsolutePath(), properties.getProperty("com.privavik.pulse.webroot.path"));
		assertFalse(new File(install, "pulse-mysql.conf").exists());
		assertTrue(Files.readString(new File(install, "bin/pulseServer.ini").toPath()).contains("-Dpulse.configfile=" + conf.getAbsolutePath()));
		Properties definition = load(new File(install, "configuration/server.definition"));
		assertEquals("http://localhost:" + port + "/", definition.getProperty("server.url"));
		assertEquals(SETUP_PASSWORD, definition.getProperty("server.password"));
		HttpURLConnection heartbeat = (HttpURLConnection) URI.create("http://" + hostname + ":" + port + "/pulse/heartbeat").toURL().openConnection();
		assertEquals(200, heartbeat.getResponseCode());
	}

	@Test
	void databaseErrorsLeadBackOrToTheErrorPage() throws Exception {
		assertEquals(1, WizardDriver.run(ARGS, title(GenericErrorKeys.TITLE), w -> {
			toDatabase(w, "wrong");
			database(w, "PostgreSQL", "wrong-password");
			w.page(title(ConfigureDatabaseSettingsKeys.TITLE));
			w.find(Composite.class, "notification", null);
			assertTrue(w.labels().contains("password authentication failed"), w.labels());
			w.press(2);
		}));
		assertFalse(new File(install, "bin").exists());

		try (Connection db = pg("postgres")) {
			db.createStatement().execute("CREATE DATABASE pulse2");
		}
		try (Connection db = pg("pulse2")) {
			db.createStatement().execute("CREATE SCHEMA pulse2; CREATE TABLE pulse2.pulse2schemaversion (version INTEGER);"
					+ "INSERT INTO pulse2.pulse2schemaversion VALUES (" + (version + 1) + ")");
		}
		assertEquals(1, WizardDriver.run(ARGS, title(GenericErrorKeys.TITLE), w -> {
			toDatabase(w, "newer");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(title(GenericErrorKeys.TITLE));
			assertTrue(w.labels().contains(config.get(CheckDatabaseSchemaKeys.ERROR_NEWER_VERSION_INSTALLED)), w.labels());
			w.next();
		}));
		assertFalse(new File(install, "bin").exists());
	}

	@Test
	void aFailingCliEndsOnTheErrorPageWithItsText() throws Exception {
		// the server files of this payload lack an image the public catalog names, which the CLI refuses
		Path payload = Files.createDirectories(temp.resolve("payload"));
		for (File file : new File(ARGS[2]).listFiles()) {
			Files.copy(file.toPath(), payload.resolve(file.getName()));
		}
		try (FileSystem zip = FileSystems.newFileSystem(payload.resolve("server.zip"))) {
			Files.delete(zip.getPath("configuration/images/client.png"));
		}
		assertEquals(1, WizardDriver.run(new String[] { ARGS[0], ARGS[1], payload.toString() }, title(GenericErrorKeys.TITLE), w -> {
			toDatabase(w, "cli");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(title(GenericErrorKeys.TITLE));
			assertTrue(w.labels().contains(config.get(LoadCatalogKeys.ERROR_DURING_CLI)), w.labels());
			w.next();
		}));
		assertTrue(Files.readString(new File(install, "bin/imported.log").toPath()).contains("realmtools"));
		assertFalse(answers(hostname, port));
	}

	@Test
	void configuresOnMariaDbAndOverwritesASchemaOfTheSameVersion() throws Exception {
		for (String run : new String[] { "install", "again" }) {
			assertEquals(0, WizardDriver.run(ARGS, title(GenericErrorKeys.TITLE), w -> {
				toDatabase(w, run);
				database(w, "MySQL", env("INSTALLER_TEST_MYSQL_PASSWORD"));
				if (run.equals("again")) {
					w.page(title(OverwriteDatabaseSchemaKeys.TITLE));
					w.click("overwrite");
					w.next();
				}
				finish(w);
			}));
			try (Connection db = mariadb()) {
				assertEquals(1, count(db, "SELECT COUNT(*) FROM MYSQL.USER WHERE USER = 'pulse2' AND HOST = 'localhost'"));
				assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
				assertEquals(port, count(db, "SELECT INTEGERVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.http.listening.port'"));
				assertEquals("jdbc:mysql://localhost:" + env("INSTALLER_TEST_MYSQL_PORT") + "/PULSE2",
						load(new File(install, "configuration/pulse-mysql.conf")).getProperty("pulse.jdbc.url"));
				stopServer();
				// the web root must hold no content folder again
				assertTrue(new File(www, "content").renameTo(new File(www, "content-" + run)));
				// the database of the first run stays, its user goes
				db.createStatement().execute("DROP USER 'pulse2'@'localhost'");
			}
		}
	}

	// The CLI's imports in order, the sites and built installers under the content directory, the TOC listing them, opened.
	private void checkContent() throws Exception {
		String c = new File(install, "configuration").getPath() + File.separator;
		assertEquals(List.of("properties\t-\t" + c + "default.properties", "properties\t-\t" + c + "sample.properties",
				"realmtools\t-\t" + c + "realms.xml", "catalog\tpersonalized_pulse_public\t" + c + "public-catalog.xml",
				"catalog\tpersonalized_pulse_admin\t" + c + "admin-catalog.xml", "properties\t-\t" + c + "installer.properties",
				"installer\tall\t" + c + "oneinstall-galileo.properties", "installer\tall\t" + c + "oneinstall-helios.properties"),
				Files.readAllLines(new File(install, "bin/imported.log").toPath()));
		assertTrue(Files.readAllLines(new File(install, "bin/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath())
				.contains("com.privavik.pulse.examples.extension,1.0.0,plugins/com.privavik.pulse.examples.extension_1.0.0.jar,4,false"));
		String web = "http://" + hostname + ":" + webPort + "/content/";
		assertTrue(Files.readString(Path.of(c, "realms.xml")).contains("content=\"" + web + "\""));
		assertTrue(Files.readString(Path.of(c, "installer.properties")).contains("=" + web + "installers/"));
		File content = new File(www, "content");
		for (String site : new String[] { "", "installers/", "examples/", "example-rcp/", "installers/onemeta/galileo/",
				"installers/onemeta/helios/" }) {
			assertTrue(new File(content, site + "content.xml").isFile(), site);
		}
		String toc = Files.readString(new File(install, "index.html").toPath());
		for (String name : new String[] { "galileo-3.5", "helios-3.6" }) {
			for (String file : new String[] { "oneinstall/" + name + "-linux.run", "oneinstall/" + name + "-win32.exe",
					"oneinstall-aux/" + name + "-installer.html", "oneinstall-sites/" + name + "-installer-onemeta-site.zip" }) {
				assertTrue(toc.contains("\"" + web + "installers/" + file + "\""), file);
				HttpURLConnection get = (HttpURLConnection) URI.create(web + "installers/" + file).toURL().openConnection();
				assertEquals(200, get.getResponseCode(), file);
			}
		}
		assertTrue(toc.contains(new File(c, "realms.xml").toURI().toString()));
		Path opened = temp.resolve("opened.log");
		for (int i = 0; i < 100 && !Files.exists(opened); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(new File(install, "index.html").toURI().toURL().toString()), Files.readAllLines(opened));
	}

	private void stopServer() throws Exception {
		if (install != null && new File(install, "bin/pulseServer").isFile()) {
			Process stop = new ProcessBuilder(new File(install, "bin/pulseServer").getPath(), "--stop").inheritIO().start();
			assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, stop.exitValue());
			assertFalse(answers(hostname, port));
		}
	}

	private void toDatabase(WizardDriver w, String directory) throws IOException {
		install = temp.resolve(directory).toFile();
		port = freePort();
		w.page(title(DirectorySelectionKeys.TITLE));
		w.type("directory", 0, install.getPath());
		w.type("hostport", 0, hostname);
		w.type("hostport", 1, String.valueOf(port));
		w.next();
		w.page(title(ConfigureWebServerSettingsKeys.TITLE));
		w.type("body", 1, String.valueOf(webPort));
		w.type("body", 2, www.getPath());
		w.next();
		w.page(title(OrganizationBrandingKeys.TITLE));
		w.type("body", 0, "Example Organization");
		w.type("body", 1, "example");
		w.next();
		w.page(title(SetupUserPasswordKeys.TITLE));
		w.type("body", 0, SETUP_PASSWORD);
		w.type("body", 1, SETUP_PASSWORD);
		w.next();
		w.page(title(SampleConfigurationKeys.TITLE));
		w.next();
		w.page(title(ConfigureDatabaseEngineKeys.TITLE));
		w.click("INSTALLED");
		w.next();
	}

	private void database(WizardDriver w, String type, String password) {
		String db = type.equals("MySQL") ? "MYSQL" : "PG";
		w.page(title(ConfigureDatabaseSettingsKeys.TITLE));
		w.select(type);
		w.type("server", 0, db.equals("PG") ? env("INSTALLER_TEST_PG_HOST") : "localhost");
		w.type("server", 1, env("INSTALLER_TEST_" + db + "_PORT"));
		w.type("body", -2, env("INSTALLER_TEST_" + db + "_USER"));
		w.type("body", -1, password);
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

	private void cleanDatabases() throws SQLException {
		try (Connection db = pg("postgres")) {
			db.createStatement().execute("DROP DATABASE IF EXISTS pulse2 WITH (FORCE)");
			db.createStatement().execute("DROP ROLE IF EXISTS pulse2");
		}
		try (Connection db = mariadb()) {
			db.createStatement().execute("DROP DATABASE IF EXISTS PULSE2");
			db.createStatement().execute("DROP USER IF EXISTS 'pulse2'@'localhost'");
		}
	}

	private static Connection pg(String database) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + env("INSTALLER_TEST_PG_HOST") + ":" + env("INSTALLER_TEST_PG_PORT") + "/"
				+ database, env("INSTALLER_TEST_PG_USER"), env("INSTALLER_TEST_PG_PASSWORD"));
	}

	private static Connection mariadb() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://" + env("INSTALLER_TEST_MYSQL_HOST") + ":" + env("INSTALLER_TEST_MYSQL_PORT") + "/",
				env("INSTALLER_TEST_MYSQL_USER"), env("INSTALLER_TEST_MYSQL_PASSWORD"));
	}

	private static int count(Connection db, String query) throws SQLException {
		ResultSet rows = db.createStatement().executeQuery(query);
		assertTrue(rows.next(), query);
		return rows.getInt(1);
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

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
