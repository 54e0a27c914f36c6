/*
 * Tests the pulse-server wizard against external PostgreSQL and MariaDB servers given by the
 * environment, with the nginx of PulseServerWebTest serving the web root the wizard fills. Each
 * test picks an install folder in temp and a free port through toDatabase, which sets the install
 * and port fields that stopServers reads later. clean and stop drop the pulse2 database and user
 * on both engines around every test, so each run starts with no schema and no failed test leaves
 * one behind. Several tests copy the payload and edit its server.zip to cause a specific failure
 * or layout. One test calls a private method of LaunchPulseServerProcessor by reflection to check
 * the heartbeat poll's timeout.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OverwriteDatabaseSchemaKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;
import com.privavik.pulse.installer.server.delivery.processor.LaunchPulseServerProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadCatalogKeys;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.TempDirFactory;

/**
 * The pulse-server wizard on an existing database, driven through its pages, with Debian's nginx
 * serving the web root.
 */
class PulseServerWizardTest extends PulseServerWebTest {

	/**
	 * ARGS[2] is also the folder copyPayload copies. Tests that edit the payload keep ARGS[0] and
	 * ARGS[1] and swap the folder.
	 */
	private static final String[] ARGS = { "pulse-server", "--data", "target/payload/pulse-server" };

	/**
	 * The schema version this installer writes. Superclass fields are initialized before this one,
	 * so config is already set here.
	 */
	private final int version = config.get(CheckDatabaseSchemaKeys.VERSION);


	@BeforeEach
	void clean() throws Exception {
		cleanDatabases();
	}

	@AfterEach
	void stop() throws Exception {
		try {
			stopServers();
		} finally {
			// Cleared after each test so no value of it carries over into the next one.
			System.clearProperty("installer.path");
			cleanDatabases();
		}
	}

	@Test
	void configuresAndLaunchesTheServerOnPostgres() throws Exception {
		// browser(temp) records the URL the wizard opens, which checkContent expects to be the TOC
		// page.
		Path opened = browser(temp);
		assertEquals(0, WizardDriver.run(ARGS, config, w -> {
			toDatabase(w, "install");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(ServerInstallSuccessKeys.SUCCESS_TITLE);
			w.next();
		}));
		// Checks the CLI imports, the content sites, the TOC and the opened page against this
		// install.
		checkContent(opened);
		try (Connection db = pg("pulse2")) {
			assertEquals(1, count(db, "SELECT COUNT(*) FROM pg_roles WHERE rolname = 'pulse2'"));
			assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
			// The listening port the wizard typed is stored in the database as a scoped property.
			assertEquals(port, count(db, "SELECT INTEGERVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.http.listening.port'"));
		}
		File conf = new File(install, "configuration/pulse-postgres.conf");
		Properties properties = load(conf);
		assertEquals("pulse2", properties.getProperty("pulse.jdbc.user"));
		assertEquals("jdbc:postgresql://" + env("INSTALLER_TEST_PG_HOST") + ":" + env("INSTALLER_TEST_PG_PORT") + "/pulse2",
				properties.getProperty("pulse.jdbc.url"));
		assertEquals(www.getAbsolutePath(), properties.getProperty("com.privavik.pulse.webroot.path"));
		// Only the configuration file of the chosen engine is written, and none at the top of the
		// install folder.
		assertFalse(new File(install, "pulse-mysql.conf").exists());
		assertTrue(Files.readString(new File(install, "bin/pulseServer.ini").toPath()).contains("-Dpulse.configfile=" + conf.getAbsolutePath()));
		Properties definition = load(new File(install, "configuration/server.definition"));
		// The server definition names localhost, not the test hostname, with the setup password.
		assertEquals("http://localhost:" + port + "/", definition.getProperty("server.url"));
		assertEquals(SETUP_PASSWORD, definition.getProperty("server.password"));
		assertEquals(200, responseCode("http://" + hostname + ":" + port + "/pulse/heartbeat"));
	}

	@Test
	void databaseErrorsLeadBackOrToTheErrorPage() throws Exception {
		assertEquals(0, WizardDriver.run(ARGS, config, w -> {
			// On the wrong password the run stays on the database page with the server's own
			// message. The retry in the same run then succeeds, so this run returns 0.
			toDatabase(w, "wrong");
			database(w, "PostgreSQL", "wrong-password");
			w.page(ConfigureDatabaseSettingsKeys.TITLE);
			w.find(Composite.class, "notification", null);
			assertTrue(w.labels().contains("password authentication failed"), w.labels());
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			finish(w);
		}));
		try (Connection db = pg("pulse2")) {
			assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
		}
		stopPulseServer(install, hostname, port);
		// The database is dropped and the content folder moved aside, so the next run finds a
		// clean database server and a web root without content.
		dropPulse2Database();
		assertTrue(new File(www, "content").renameTo(new File(www, "content-wrong")));

		try (Connection db = pg("postgres")) {
			db.createStatement().execute("CREATE DATABASE pulse2");
		}
		try (Connection db = pg("pulse2")) {
			// A schema one version newer than this installer knows, with nothing else in it.
			db.createStatement().execute("CREATE SCHEMA pulse2; CREATE TABLE pulse2.pulse2schemaversion (version INTEGER);"
					+ "INSERT INTO pulse2.pulse2schemaversion VALUES (" + (version + 1) + ")");
		}
		assertEquals(1, WizardDriver.run(ARGS, config, w -> {
			toDatabase(w, "newer");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(GenericErrorKeys.TITLE);
			// The newer schema leads to the error page with its message, and the run returns 1.
			assertTrue(w.labels().contains(config.get(CheckDatabaseSchemaKeys.ERROR_NEWER_VERSION_INSTALLED)), w.labels());
			w.next();
		}));
		// No server files are installed when the schema check fails.
		assertFalse(new File(install, "bin").exists());
	}

	@Test
	void aFailingCliEndsOnTheErrorPageWithItsText() throws Exception {
		// the server files of this payload lack an image the public catalog names, which the CLI refuses
		Path payload = copyPayload();
		// The zip is opened as a file system. The deletion is written into server.zip when it
		// closes.
		try (FileSystem zip = FileSystems.newFileSystem(payload.resolve("server.zip"))) {
			Files.delete(zip.getPath("configuration/images/client.png"));
		}
		assertEquals(1, WizardDriver.run(new String[] { ARGS[0], ARGS[1], payload.toString() }, config, w -> {
			toDatabase(w, "cli");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(GenericErrorKeys.TITLE);
			assertTrue(w.labels().contains(config.get(LoadCatalogKeys.ERROR_DURING_CLI)), w.labels());
			w.next();
		}));
		// The realms import comes before the catalogs in the CLI's order, so its entry shows the
		// CLI ran until the catalog failed.
		assertTrue(Files.readString(new File(install, "bin/imported.log").toPath()).contains("realmtools"));
		assertFalse(answers(hostname, port));
	}

	@Test
	void configuresOnMariaDbAndOverwritesASchemaOfTheSameVersion() throws Exception {
		// a setup password with characters that SQL text and replacement patterns treat specially
		String password = "it's $1 \\n";
		// The first run creates the schema. The second finds one of the same version and is asked
		// whether to overwrite it.
		for (String run : new String[] { "install", "again" }) {
			assertEquals(0, WizardDriver.run(ARGS, config, w -> {
				toDatabase(w, run, password);
				database(w, "MySQL", env("INSTALLER_TEST_MYSQL_PASSWORD"));
				if (run.equals("again")) {
					w.page(OverwriteDatabaseSchemaKeys.TITLE);
					w.click("overwrite");
					w.next();
				}
				finish(w);
			}));
			try (Connection db = mariadb()) {
				assertEquals(1, count(db, "SELECT COUNT(*) FROM MYSQL.USER WHERE USER = 'pulse2' AND HOST = 'localhost'"));
				assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
				assertEquals(port, count(db, "SELECT INTEGERVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.http.listening.port'"));
				// The password must come back from the database exactly as typed, with its quote,
				// dollar and backslash intact.
				ResultSet stored = db.createStatement().executeQuery("SELECT STRINGVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = 'com.privavik.pulse.server.setupuser.localhost.password'");
				assertTrue(stored.next());
				assertEquals(password, stored.getString(1));
				// default.properties must hold the password unescaped on a line of its own.
				assertTrue(Files.readAllLines(new File(install, "configuration/default.properties").toPath())
						.contains("com.privavik.pulse.server.setupuser.localhost.password=" + password));
				// The MySQL URL names localhost and the schema in upper case.
				assertEquals("jdbc:mysql://localhost:" + env("INSTALLER_TEST_MYSQL_PORT") + "/PULSE2",
						load(new File(install, "configuration/pulse-mysql.conf")).getProperty("pulse.jdbc.url"));
				// Stopped before the next pass, which reuses the web root and needs the server's
				// port free.
				stopPulseServer(install, hostname, port);
				// the web root must hold no content folder again
				assertTrue(new File(www, "content").renameTo(new File(www, "content-" + run)));
				// the database of the first run stays, its user goes
				db.createStatement().execute("DROP USER 'pulse2'@'localhost'");
			}
		}
	}

	@Test
	void configuresServerFilesOfAnotherShapeOnAnotherFileSystem(@TempDir(factory = OtherFileSystem.class) Path other) throws Exception {
		// Skipped when /dev/shm lies on the same file store as the test folder, since then nothing
		// crosses file systems.
		assumeFalse(Files.getFileStore(other).equals(Files.getFileStore(www.toPath())), "no second file system");
		// the server's settings files lie only in its configuration folder, and config.ini lists the bundles itself
		Path payload = copyPayload();
		try (FileSystem zip = FileSystems.newFileSystem(payload.resolve("server.zip"))) {
			// The three engine configurations move from the zip's top level into its configuration
			// folder.
			for (String conf : new String[] { "pulse-mysql.conf", "pulse-oracle.conf", "pulse-postgres.conf" }) {
				Files.move(zip.getPath(conf), zip.getPath("configuration", conf));
			}
			// config.ini gets its own bundle list, which the wizard must extend rather than
			// replace.
			Files.writeString(zip.getPath("bin/configuration/config.ini"), "osgi.bundles=org.eclipse.equinox.common@2:start,"
					+ "org.eclipse.core.runtime@start\nosgi.bundles.defaultStartLevel=4\neclipse.ignoreApp=true\n");
		}
		// The install lies on the other file system, so moves between it and the web root cross
		// file systems.
		install = other.resolve("install").toFile();
		port = freePort();
		assertEquals(0, WizardDriver.run(new String[] { ARGS[0], ARGS[1], payload.toString() }, config, w -> {
			toEngine(w, install, hostname, port, webPort, www, "INSTALLED");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			finish(w);
		}));
		File conf = new File(install, "configuration/pulse-postgres.conf");
		assertEquals("pulse2", load(conf).getProperty("pulse.jdbc.user"));
		assertTrue(Files.readString(new File(install, "bin/pulseServer.ini").toPath()).contains("-Dpulse.configfile=" + conf.getAbsolutePath()));
		Properties ini = load(new File(install, "bin/configuration/config.ini"));
		// The extension bundle is appended after the listed bundles, and the other keys stay as
		// written.
		assertEquals("org.eclipse.equinox.common@2:start,org.eclipse.core.runtime@start,com.privavik.pulse.examples.extension",
				ini.getProperty("osgi.bundles"));
		assertEquals("4", ini.getProperty("osgi.bundles.defaultStartLevel"));
		assertEquals("true", ini.getProperty("eclipse.ignoreApp"));
		assertTrue(new File(install, "bin/plugins/com.privavik.pulse.examples.extension_1.0.0.jar").isFile());
		// the built installers moved from the install into the web root
		for (String file : new String[] { "oneinstall/galileo-3.5-linux.run", "oneinstall-aux/helios-3.6-installer.html",
				"oneinstall-sites/helios-3.6-installer-onemeta-site.zip" }) {
			assertTrue(new File(www, "content/installers/" + file).isFile(), file);
		}
	}

	@Test
	void aHeartbeatThatIsNeverAnsweredTimesOut() throws Exception {
		// getResponseCodeFrom is private, so it is reached by reflection, and any exception it
		// throws arrives wrapped in InvocationTargetException.
		Method poll = LaunchPulseServerProcessor.class.getDeclaredMethod("getResponseCodeFrom", URL.class);
		poll.setAccessible(true);
		// The socket listens but never accepts or answers, so the heartbeat request connects and
		// then waits for a reply.
		try (ServerSocket silent = new ServerSocket(0)) {
			URL url = URI.create("http://localhost:" + silent.getLocalPort() + "/pulse/heartbeat").toURL();
			// The sixty-second bound fails the test instead of hanging if the poll never times
			// out. The cause must be the socket's read timeout.
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> assertTimeoutPreemptively(Duration.ofSeconds(60), () -> poll.invoke(new LaunchPulseServerProcessor(), url)));
			assertInstanceOf(SocketTimeoutException.class, e.getCause());
		}
	}

	// A copy of the payload in the test's folder, to change.
	private Path copyPayload() throws IOException {
		// Copies each entry directly inside ARGS[2] into temp/payload. The original payload stays
		// untouched for other tests.
		Path payload = Files.createDirectories(temp.resolve("payload"));
		for (File file : new File(ARGS[2]).listFiles()) {
			Files.copy(file.toPath(), payload.resolve(file.getName()));
		}
		return payload;
	}

	// A folder in /dev/shm, which is another file system than the test's folder.
	static final class OtherFileSystem implements TempDirFactory {
		@Override
		public Path createTempDirectory(AnnotatedElementContext element, ExtensionContext context) throws IOException {
			// A fresh temp folder under /dev/shm, which the test compares with the web root's file
			// store.
			return Files.createTempDirectory(Path.of("/dev/shm"), "junit");
		}
	}

	// The CLI's imports in order, the sites and built installers under the content directory, the TOC listing them, opened.
	private void checkContent(Path opened) throws Exception {
		// The configuration folder with a trailing separator, prefixed to each file name in the
		// import log.
		String c = new File(install, "configuration").getPath() + File.separator;
		// The log must list exactly these imports in this order: properties, realms, both
		// catalogs, installer properties, then one installer per product.
		assertEquals(List.of("properties\t-\t" + c + "default.properties", "properties\t-\t" + c + "sample.properties",
				"realmtools\t-\t" + c + "realms.xml", "catalog\tpersonalized_pulse_public\t" + c + "public-catalog.xml",
				"catalog\tpersonalized_pulse_admin\t" + c + "admin-catalog.xml", "properties\t-\t" + c + "installer.properties",
				"installer\tall\t" + c + "oneinstall-galileo.properties", "installer\tall\t" + c + "oneinstall-helios.properties"),
				Files.readAllLines(new File(install, "bin/imported.log").toPath()));
		// The extension bundle is registered in bundles.info at start level 4 without auto-start.
		assertTrue(Files.readAllLines(new File(install, "bin/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath())
				.contains("com.privavik.pulse.examples.extension,1.0.0,plugins/com.privavik.pulse.examples.extension_1.0.0.jar,4,false"));
		// The content URLs point at nginx on webPort, not at the Pulse server's port.
		String web = "http://" + hostname + ":" + webPort + "/content/";
		assertTrue(Files.readString(Path.of(c, "realms.xml")).contains("content=\"" + web + "\""));
		assertTrue(Files.readString(Path.of(c, "installer.properties")).contains("=" + web + "installers/"));
		File content = new File(www, "content");
		// Each site in the web root, the root included as the empty name, has its content.xml.
		for (String site : new String[] { "", "installers/", "examples/", "example-rcp/", "installers/onemeta/galileo/",
				"installers/onemeta/helios/" }) {
			assertTrue(new File(content, site + "content.xml").isFile(), site);
		}
		String toc = Files.readString(new File(install, "index.html").toPath());
		// Each product has four downloads, each linked in the TOC and served by nginx with status
		// 200.
		for (String name : new String[] { "galileo-3.5", "helios-3.6" }) {
			for (String file : new String[] { "oneinstall/" + name + "-linux.run", "oneinstall/" + name + "-win32.exe",
					"oneinstall-aux/" + name + "-installer.html", "oneinstall-sites/" + name + "-installer-onemeta-site.zip" }) {
				assertTrue(toc.contains("\"" + web + "installers/" + file + "\""), file);
				assertEquals(200, responseCode(web + "installers/" + file), file);
			}
		}
		// The TOC also links realms.xml by its file URI.
		assertTrue(toc.contains(new File(c, "realms.xml").toURI().toString()));
		// The only page opened is the TOC, by its file URL.
		assertEquals(List.of(new File(install, "index.html").toURI().toURL().toString()), awaitLines(opened));
	}

	private void toDatabase(WizardDriver w, String directory) throws Exception {
		toDatabase(w, directory, SETUP_PASSWORD);
	}

	/**
	 * Sets install and port before filling the pages, so stopServers finds this run's server even
	 * when the run fails.
	 */
	private void toDatabase(WizardDriver w, String directory, String password) throws Exception {
		install = temp.resolve(directory).toFile();
		port = freePort();
		toEngine(w, install, hostname, port, webPort, www, "INSTALLED", password);
	}

	/**
	 * Drops the pulse2 database and role on PostgreSQL, then the PULSE2 database and local pulse2
	 * user on MariaDB. IF EXISTS keeps this from failing when nothing is there.
	 */
	private void cleanDatabases() throws SQLException {
		dropPulse2Database();
		try (Connection db = mariadb()) {
			db.createStatement().execute("DROP DATABASE IF EXISTS PULSE2");
			db.createStatement().execute("DROP USER IF EXISTS 'pulse2'@'localhost'");
		}
	}
}
