package com.privavik.pulse.installer.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigureBundledDatabaseKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseEngineKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OrganizationBrandingKeys;
import com.privavik.pulse.installer.server.delivery.module.SampleConfigurationKeys;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pulse-server wizard on the bundled PostgreSQL (port 5432), with Debian's nginx serving the
 * web root.
 */
class PulseServerBundledDatabaseWizardTest {

	private static final String PAYLOAD = "target/payload/pulse-server";
	private static final String PASSWORD = "bundled-secret";
	private static final String DATA = "database/postgresql-9.0.4/data";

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
	void startWebServer() throws Exception {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		assertFalse(answers("localhost", 5432), "port 5432 is taken");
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
	}

	@AfterEach
	void stop() throws Exception {
		try {
			stopBoth();
		} finally {
			nginx.destroy();
			nginx.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void configuresTheServerOnTheBundledDatabase() throws Exception {
		assertEquals(0, WizardDriver.run(new String[] { "pulse-server", "--data", PAYLOAD }, title(GenericErrorKeys.TITLE), w -> {
			toPassword(w, PASSWORD);
			w.next();
			w.page(title(ServerInstallSuccessKeys.SUCCESS_TITLE));
			w.click("showtoc");
			w.next();
		}));
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/pulse2", "postgres", PASSWORD)) {
			assertEquals(new File(install, DATA).getCanonicalPath(), string(db, "SHOW data_directory"));
			assertEquals("1", string(db, "SELECT COUNT(*) FROM pg_roles WHERE rolname = 'pulse2'"));
			assertEquals(String.valueOf(config.get(CheckDatabaseSchemaKeys.VERSION)), string(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
		}
		HttpURLConnection heartbeat = (HttpURLConnection) URI.create("http://" + hostname + ":" + port + "/pulse/heartbeat").toURL().openConnection();
		assertEquals(200, heartbeat.getResponseCode());
		stopBoth();
		assertFalse(answers(hostname, port));
		assertFalse(answers("localhost", 5432));
	}

	@Test
	void mismatchedPasswordsKeepThePageAndAFailedRunStopsTheDatabase() throws Exception {
		// the server's files are missing, so the run fails once the database runs; upgrade entries are not laid down
		Path payload = Files.createDirectories(temp.resolve("payload"));
		Files.copy(Path.of(PAYLOAD, "database.zip"), payload.resolve("database.zip"));
		Files.copy(Path.of(PAYLOAD, "upgrade.zip"), payload.resolve("upgrade.zip"));
		Files.writeString(payload.resolve("footprint.list"), "bundleddb\tINSTALLDIR\tdatabase.zip\nupgrade\tINSTALLDIR\tupgrade.zip\n");
		assertEquals(1, WizardDriver.run(new String[] { "pulse-server", "--data", payload.toString() }, title(GenericErrorKeys.TITLE), w -> {
			Text confirm = toPassword(w, "other-secret");
			Button next = w.find(Button.class, null, IDialogConstants.NEXT_LABEL);
			assertEquals(config.get(ConfigureBundledDatabaseKeys.ERROR_MESSAGE), ui(confirm, () -> marker(confirm)));
			assertFalse(ui(next, next::isEnabled));
			ui(confirm, () -> {
				confirm.setText(PASSWORD);
				return null;
			});
			assertNull(ui(confirm, () -> marker(confirm)));
			w.next();
			w.page(title(GenericErrorKeys.TITLE));
			w.next();
		}));
		assertTrue(new File(install, DATA + "/PG_VERSION").isFile());
		assertFalse(new File(install, DATA + "/postmaster.pid").exists());
		assertFalse(answers("localhost", 5432));
		assertFalse(new File(install, "bin").exists());
	}

	// Fills the pages up to the bundled database's, enters the password and this confirmation; the confirmation field.
	private Text toPassword(WizardDriver w, String confirm) throws IOException {
		install = temp.resolve("install").toFile();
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
		w.type("body", 0, "setup-secret");
		w.type("body", 1, "setup-secret");
		w.next();
		w.page(title(SampleConfigurationKeys.TITLE));
		w.next();
		w.page(title(ConfigureDatabaseEngineKeys.TITLE));
		w.click("BUNDLED");
		w.next();
		w.page(title(ConfigureBundledDatabaseKeys.TITLE));
		w.type("body", 0, PASSWORD);
		w.type("body", 1, confirm);
		Composite body = w.find(Composite.class, "body", null);
		return ui(body, () -> lastText(body));
	}

	private static Text lastText(Composite parent) {
		Text last = null;
		for (Control c : parent.getChildren()) {
			Text text = c instanceof Text ? (Text) c : c instanceof Composite ? lastText((Composite) c) : null;
			last = text == null ? last : text;
		}
		return last;
	}

	private void stopBoth() throws Exception {
		if (install != null && answers(hostname, port)) {
			run(new File(install, "bin/pulseServer").getPath(), "--stop");
		}
		File data = install == null ? null : new File(install, DATA);
		if (data != null && new File(data, "postmaster.pid").exists()) {
			run(new File(install, "database/postgresql-9.0.4/bin/pg_ctl").getPath(), "stop", "-w", "-m", "fast", "-D", data.getPath());
		}
	}

	// The text of the error mark on the field, or null: JFace keeps it in the decoration the field's focus listener belongs to.
	private static String marker(Text field) {
		try {
			for (Listener listener : field.getListeners(SWT.FocusIn)) {
				Object typed = listener instanceof TypedListener ? ((TypedListener) listener).getEventListener() : null;
				if (typed != null && typed.getClass().getName().startsWith(ControlDecoration.class.getName())) {
					Field outer = typed.getClass().getDeclaredField("this$0");
					Field visible = ControlDecoration.class.getDeclaredField("visible");
					outer.setAccessible(true);
					visible.setAccessible(true);
					ControlDecoration decoration = (ControlDecoration) outer.get(typed);
					return visible.getBoolean(decoration) ? decoration.getDescriptionText() : null;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new AssertionError("the field has no decoration");
	}

	private static <T> T ui(Control control, Supplier<T> action) {
		AtomicReference<T> result = new AtomicReference<T>();
		control.getDisplay().syncExec(() -> result.set(action.get()));
		return result.get();
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	private String title(TextKey key) {
		return config.get(key);
	}

	private static String string(Connection db, String query) throws SQLException {
		ResultSet rows = db.createStatement().executeQuery(query);
		assertTrue(rows.next(), query);
		return rows.getString(1);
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
