/*
 * Runs the pulse-server wizard with the bundled PostgreSQL and checks the database cluster it
 * creates under the install folder. toPassword fills every page up to the bundled database's and
 * returns its confirmation field, so a test can check the error mark JFace puts on that field.
 * marker reads that mark through reflection into ControlDecoration. The before hook requires port
 * 5432 to be free, and the after hook stops the Pulse server and nginx that PulseServerWebTest
 * started.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.server.delivery.module.ConfigureBundledDatabaseKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The pulse-server wizard on the bundled PostgreSQL (port 5432), with Debian's nginx serving the
 * web root.
 */
class PulseServerBundledDatabaseWizardTest extends PulseServerWebTest {

	/**
	 * The password typed on the bundled-database page, then used to log in as postgres once the
	 * run is over.
	 */
	private static final String PASSWORD = "bundled-secret";


	@BeforeEach
	void bundledPortIsFree() {
		// The bundled server listens on 5432, so a server already there would make every check
		// below read the wrong cluster.
		assertFalse(answers("localhost", 5432), "port 5432 is taken");
	}

	@AfterEach
	void stop() throws Exception {
		stopServers();
	}

	@Test
	void configuresTheServerOnTheBundledDatabase() throws Exception {
		assertEquals(0, WizardDriver.run(new String[] { "pulse-server", "--data", PAYLOAD }, config, w -> {
			toPassword(w, PASSWORD);
			w.next();
			finish(w);
		}));
		// Connects as postgres with the password the wizard was given, which shows it was applied
		// to the new cluster.
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/pulse2", "postgres", PASSWORD)) {
			// The running cluster's data directory must be BUNDLED_DATA inside the install folder,
			// compared in canonical form.
			assertEquals(new File(install, BUNDLED_DATA).getCanonicalPath(), string(db, "SHOW data_directory"));
			assertEquals("1", string(db, "SELECT COUNT(*) FROM pg_roles WHERE rolname = 'pulse2'"));
			assertEquals(String.valueOf(config.get(CheckDatabaseSchemaKeys.VERSION)), string(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
		}
		assertEquals(200, responseCode("http://" + hostname + ":" + port + "/pulse/heartbeat"));
		// Stopping the Pulse server must also stop the bundled database, so neither port answers
		// afterwards.
		stopPulseServer(install, hostname, port);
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
		assertEquals(1, WizardDriver.run(new String[] { "pulse-server", "--data", payload.toString() }, config, w -> {
			Text confirm = toPassword(w, "other-secret");
			Button next = w.find(Button.class, null, IDialogConstants.NEXT_LABEL);
			// Mismatched passwords put the page's error message on the confirmation field and
			// disable Next.
			assertEquals(config.get(ConfigureBundledDatabaseKeys.ERROR_MESSAGE), w.ui(() -> marker(confirm)));
			assertFalse(w.ui(next::isEnabled));
			// setText runs on the UI thread. The lambda returns null because w.ui expects a value.
			w.ui(() -> {
				confirm.setText(PASSWORD);
				return null;
			});
			// Once the texts match, the mark is hidden again and marker yields null.
			assertNull(w.ui(() -> marker(confirm)));
			w.next();
			// With no server files in this payload the run ends on the error page, and the wizard
			// returns 1.
			w.page(GenericErrorKeys.TITLE);
			w.next();
		}));
		// The cluster was initialized, yet no postmaster.pid is left and 5432 is free, so the
		// failed run stopped the database it had started.
		assertTrue(new File(install, BUNDLED_DATA + "/PG_VERSION").isFile());
		assertFalse(new File(install, BUNDLED_DATA + "/postmaster.pid").exists());
		assertFalse(answers("localhost", 5432));
		assertFalse(new File(install, "bin").exists());
	}

	// Fills the pages up to the bundled database's, enters the password and this confirmation; the confirmation field.
	private Text toPassword(WizardDriver w, String confirm) throws Exception {
		// install and port are set here because stopServers reads them in the after hook.
		install = temp.resolve("install").toFile();
		port = freePort();
		toEngine(w, install, hostname, port, webPort, www, "BUNDLED");
		w.page(ConfigureBundledDatabaseKeys.TITLE);
		w.type("body", 0, PASSWORD);
		w.type("body", 1, confirm);
		return w.text("body", -1);
	}

	// The text of the error mark on the field, or null: JFace keeps it in the decoration the field's focus listener belongs to.
	private static String marker(Text field) {
		try {
			// A decoration hooks a focus listener onto its control. That listener is an inner
			// class of ControlDecoration, found by its class-name prefix.
			for (Listener listener : field.getListeners(SWT.FocusIn)) {
				Object typed = listener instanceof TypedListener ? ((TypedListener) listener).getEventListener() : null;
				if (typed != null && typed.getClass().getName().startsWith(ControlDecoration.class.getName())) {
					// this$0 is the synthetic field through which an inner class instance refers
					// to its enclosing ControlDecoration.
					Field outer = typed.getClass().getDeclaredField("this$0");
					Field visible = ControlDecoration.class.getDeclaredField("visible");
					outer.setAccessible(true);
					visible.setAccessible(true);
					ControlDecoration decoration = (ControlDecoration) outer.get(typed);
					// A hidden decoration counts as no mark at all, even if it still holds a
					// description.
					return visible.getBoolean(decoration) ? decoration.getDescriptionText() : null;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Reached only when no focus listener belongs to a decoration.
		throw new AssertionError("the field has no decoration");
	}

	/**
	 * Returns the first column of the first row, and fails with the query as the message when
	 * there are no rows.
	 */
	private static String string(Connection db, String query) throws SQLException {
		ResultSet rows = db.createStatement().executeQuery(query);
		assertTrue(rows.next(), query);
		return rows.getString(1);
	}
}
