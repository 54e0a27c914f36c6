/*
 * Static helpers for the server job's end-to-end tests, drawing on the environment .ci/run sets
 * up. Each helper does one of four jobs: reads that environment, builds and stores unattended
 * settings files, starts and stops external processes (nginx, the installed servers, bundled
 * PostgreSQL), or fills the pulse-server wizard's shared pages through a WizardDriver. The page
 * helpers must be called in the wizard's page order, because each first waits for its page's
 * title; toEngine chains them in that order from the directory page through to the engine choice.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseEngineKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OrganizationBrandingKeys;
import com.privavik.pulse.installer.server.delivery.module.SampleConfigurationKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * What the server job tests share: the test environment of .ci/run, processes, the test databases
 * and the pulse-server wizard's common pages.
 */
final class ServerTestSupport {

	/**
	 * Typed twice on the setup user password page by setupPasswordAndSamples and used by the
	 * toEngine overload that takes no password.
	 */
	static final String SETUP_PASSWORD = "setup-secret";
	/**
	 * Relative to the install folder; stopPulseServer checks for its postmaster.pid to tell
	 * whether the bundled PostgreSQL is running.
	 */
	static final String BUNDLED_DATA = "database/postgresql-9.0.4/data";

	private ServerTestSupport() {
	}

	/**
	 * assumeTrue aborts the test as skipped rather than failed, so every helper that reads the
	 * environment skips the test outside .ci/run.
	 */
	static String env(String name) {
		String value = System.getenv(name);
		assumeTrue(value != null, name + " is not set: run the tests through .ci/run");
		return value;
	}

	/**
	 * Opens a TCP connection and closes it at once; any IOException, such as a refused connection
	 * or an unknown host, counts as not answering.
	 */
	static boolean answers(String hostname, int port) {
		try (Socket socket = new Socket(hostname, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Whether the port still answers after up to ten seconds. */
	static boolean stillAnswers(String hostname, int port) throws InterruptedException {
		// Polls every 100 ms while the port answers, up to the deadline; the final check decides,
		// so a port that closes after three seconds ends the loop then and gives false.
		long end = System.currentTimeMillis() + 10000;
		while (answers(hostname, port) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return answers(hostname, port);
	}

	/**
	 * Binds port 0 so the system picks a free port, then releases it before returning so the
	 * caller can bind it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static int responseCode(String url) throws IOException {
		return ((HttpURLConnection) URI.create(url).toURL().openConnection()).getResponseCode();
	}

	/**
	 * Properties.load reads the file as ISO 8859-1 key=value lines.
	 */
	static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/** The delivery server's unattended settings for these folders, this address and this administrator. */
	static Properties deliverySettings(File install, File data, String hostname, int port, String admin, boolean service) {
		// The port and the service flag are stored as their decimal and true/false texts; the
		// administrator's password and full name are always the same fixed values.
		Properties settings = new Properties();
		settings.setProperty("server.dir", install.getAbsolutePath());
		settings.setProperty("server.data.dir", data.getAbsolutePath());
		settings.setProperty("server.hostname", hostname);
		settings.setProperty("server.port", String.valueOf(port));
		settings.setProperty("admin.username", admin);
		settings.setProperty("admin.password", "secret-pass");
		settings.setProperty("admin.fullname", "Ada Admin");
		settings.setProperty("server.install.as.service", String.valueOf(service));
		return settings;
	}

	/** Stores the settings in a new file in temp; its path. */
	static String store(Properties settings, Path temp) throws IOException {
		// createTempFile gives each call its own unique file in temp, so several settings files in
		// one test do not overwrite each other.
		File file = Files.createTempFile(temp, "settings", ".properties").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		return file.getPath();
	}

	/** Points user.home at a new folder in temp; the former value. */
	static String redirectUserHome(Path temp) throws IOException {
		String home = System.getProperty("user.home");
		// createDirectories leaves an existing folder alone, so every call in one temp reuses the
		// same home; the caller restores the returned value afterwards.
		System.setProperty("user.home", Files.createDirectories(temp.resolve("home")).toString());
		return home;
	}

	/** Puts the desktop's handler stand-in first on the installer's path; the log of the URLs it is given. */
	static Path browser(Path temp) throws IOException {
		Path handler = Files.createDirectories(temp.resolve("handler")).resolve("xdg-open");
		// The script is copied from stubs/browser relative to the working directory, and
		// COPY_ATTRIBUTES keeps its execute permission.
		Files.copy(Path.of("stubs/browser/xdg-open"), handler, StandardCopyOption.COPY_ATTRIBUTES);
		// Sets installer.path to the handler's folder followed by this process's PATH, so an
		// xdg-open looked up through it is found there first.
		System.setProperty("installer.path", handler.getParent() + File.pathSeparator + System.getenv("PATH"));
		return handler.resolveSibling("opened.log");
	}

	/** The lines of this file once it is there, after ten seconds at the most. */
	static List<String> awaitLines(Path file) throws Exception {
		// At most 100 waits of 100 ms; if the file never appears, readAllLines throws
		// NoSuchFileException.
		for (int i = 0; i < 100 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		return Files.readAllLines(file);
	}

	/** Starts Debian's nginx serving www on this port and waits until it answers. */
	static Process startNginx(Path temp, File www, String hostname, int port) throws Exception {
		Path conf = temp.resolve("nginx.conf");
		// daemon off and master_process off keep nginx in the foreground as a single process, so
		// the returned Process is the server itself; the pid file and error log stay under temp.
		Files.writeString(conf, "daemon off; master_process off; pid " + temp.resolve("nginx.pid") + ";\nevents {}\n"
				+ "http { access_log off; server { listen " + port + "; root " + www + "; } }\n");
		Process nginx = new ProcessBuilder("nginx", "-p", temp.toString(), "-c", conf.toString(), "-e", temp.resolve("nginx.log").toString())
				.inheritIO().start();
		// Waits until the port accepts connections, failing the test instead if nginx exits first,
		// for example when the port is taken.
		while (!answers(hostname, port)) {
			assertTrue(nginx.isAlive(), "nginx stopped");
			Thread.sleep(100);
		}
		return nginx;
	}

	/** Runs the command, which must end with status 0 within a minute. */
	static void execute(String... command) throws Exception {
		// inheritIO sends the command's output to the test's own console.
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	/** Stops the delivery server laid down in this folder where its control file names a shutdown port. */
	static void stopDeliveryServer(File install) throws Exception {
		File control = new File(install, ".control");
		// Only a control file naming shutdown.port leads to --stop, so an install that has no such
		// port is passed over.
		if (control.isFile() && load(control).getProperty("shutdown.port") != null) {
			execute(new File(install, "server/deliveryCenterServer").getPath(), "--stop");
		}
	}

	/** Stops the Pulse server laid down in this folder, and its bundled PostgreSQL where that runs. */
	static void stopPulseServer(File install, String hostname, int port) throws Exception {
		// install may be null when the test ended before a folder was chosen; after --stop the
		// server port must no longer answer.
		if (install != null && new File(install, "bin/pulseServer").isFile()) {
			execute(new File(install, "bin/pulseServer").getPath(), "--stop");
			assertFalse(answers(hostname, port));
		}
		if (install != null && new File(install, BUNDLED_DATA + "/postmaster.pid").exists()) {
			// pg_ctl stop with -w waits until the server has shut down, and -m fast disconnects
			// its clients instead of waiting for them.
			execute(new File(install, "database/postgresql-9.0.4/bin/pg_ctl").getPath(), "stop", "-w", "-m", "fast", "-D",
					new File(install, BUNDLED_DATA).getPath());
		}
	}

	static Connection pg(String database) throws SQLException {
		// The database name is appended to the URL; each env lookup may skip the test.
		return DriverManager.getConnection("jdbc:postgresql://" + env("INSTALLER_TEST_PG_HOST") + ":" + env("INSTALLER_TEST_PG_PORT") + "/"
				+ database, env("INSTALLER_TEST_PG_USER"), env("INSTALLER_TEST_PG_PASSWORD"));
	}

	static Connection mariadb() throws SQLException {
		// The URL ends with a bare slash, so the connection has no default database.
		return DriverManager.getConnection("jdbc:mysql://" + env("INSTALLER_TEST_MYSQL_HOST") + ":" + env("INSTALLER_TEST_MYSQL_PORT") + "/",
				env("INSTALLER_TEST_MYSQL_USER"), env("INSTALLER_TEST_MYSQL_PASSWORD"));
	}

	/** Drops the pulse2 database and role of the test PostgreSQL. */
	static void dropPulse2Database() throws SQLException {
		// Connects to the postgres database because a database cannot be dropped by a session
		// connected to it; FORCE ends the other sessions on pulse2.
		try (Connection db = pg("postgres")) {
			db.createStatement().execute("DROP DATABASE IF EXISTS pulse2 WITH (FORCE)");
			// The role goes after the database, since PostgreSQL refuses to drop a role that still
			// owns objects.
			db.createStatement().execute("DROP ROLE IF EXISTS pulse2");
		}
	}

	static int count(Connection db, String query) throws SQLException {
		// Reads the first column of the first row, as from a SELECT count(*); a query returning no
		// rows fails the test.
		ResultSet rows = db.createStatement().executeQuery(query);
		assertTrue(rows.next(), query);
		return rows.getInt(1);
	}

	static void directory(WizardDriver w, File install, String hostname, int port) {
		w.page(DirectorySelectionKeys.TITLE);
		// The directory composite has one text field; the hostport composite has the hostname
		// first and the port second.
		w.type("directory", 0, install.getPath());
		w.type("hostport", 0, hostname);
		w.type("hostport", 1, String.valueOf(port));
		w.next();
	}

	static void webServerAndBranding(WizardDriver w, int webPort, File www, String organization) {
		w.page(ConfigureWebServerSettingsKeys.TITLE);
		// Field 0 of the web server page keeps its preset value; only the port and the document
		// folder are typed.
		w.type("body", 1, String.valueOf(webPort));
		w.type("body", 2, www.getPath());
		w.next();
		branding(w, organization);
	}

	static void branding(WizardDriver w, String organization) {
		w.page(OrganizationBrandingKeys.TITLE);
		w.type("body", 0, organization);
		w.type("body", 1, "example");
		w.next();
	}

	static void setupPasswordAndSamples(WizardDriver w) {
		setupPasswordAndSamples(w, SETUP_PASSWORD);
	}

	/**
	 * The same password goes into the first two fields of the page; the samples page is then left
	 * as it is and passed with Next.
	 */
	static void setupPasswordAndSamples(WizardDriver w, String password) {
		w.page(SetupUserPasswordKeys.TITLE);
		w.type("body", 0, password);
		w.type("body", 1, password);
		w.next();
		w.page(SampleConfigurationKeys.TITLE);
		w.next();
	}

	/** Fills the pulse-server pages up to the database engine and chooses this one. */
	static void toEngine(WizardDriver w, File install, String hostname, int port, int webPort, File www, String engine) {
		toEngine(w, install, hostname, port, webPort, www, engine, SETUP_PASSWORD);
	}

	/** The same with this setup password. */
	static void toEngine(WizardDriver w, File install, String hostname, int port, int webPort, File www, String engine, String password) {
		// Follows the wizard's order: directory, web server, branding, setup password, samples,
		// then the engine tile, whose Trans id is engine.
		directory(w, install, hostname, port);
		webServerAndBranding(w, webPort, www, "Example Organization");
		setupPasswordAndSamples(w, password);
		w.page(ConfigureDatabaseEngineKeys.TITLE);
		w.click(engine);
		w.next();
	}

	/** Fills the database settings for the test database of this type ("MySQL" or "PostgreSQL") with this password. */
	static void database(WizardDriver w, String type, String password) {
		// Only "MySQL" selects the MYSQL variables; any other type uses PG, so "PostgreSQL" reads
		// INSTALLER_TEST_PG_PORT.
		String db = type.equals("MySQL") ? "MYSQL" : "PG";
		w.page(ConfigureDatabaseSettingsKeys.TITLE);
		w.select(type);
		// PostgreSQL's host comes from the environment, while MySQL is always addressed as
		// localhost.
		w.type("server", 0, db.equals("PG") ? env("INSTALLER_TEST_PG_HOST") : "localhost");
		w.type("server", 1, env("INSTALLER_TEST_" + db + "_PORT"));
		// The user and password are the last two text fields of the body, counted from its end.
		w.type("body", -2, env("INSTALLER_TEST_" + db + "_USER"));
		w.type("body", -1, password);
		w.next();
	}

	static void finish(WizardDriver w) {
		// Clicks showtoc on the success page before Next, which toggles it when it is a checkbox.
		w.page(ServerInstallSuccessKeys.SUCCESS_TITLE);
		w.click("showtoc");
		w.next();
	}
}
