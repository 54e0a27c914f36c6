/*
 * Tests upgrading and uninstalling a Pulse server. Before each test a full pulse-server install
 * runs against the external PostgreSQL, so every test starts from a running server with a current
 * schema. The upgrade test winds the schema back one version and removes a column, then runs
 * pulse-server-upgrade on the install folder and checks that the column is back, the version is
 * current and the server was relaunched. The uninstall test runs pulse-server-uninstall twice,
 * first keeping and then removing the database and role. The pulse2 database is dropped before the
 * install and after each test, even when stopping the servers fails.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsKeys;
import com.privavik.pulse.installer.server.delivery.module.OfferSchemaRemovalKeys;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordKeys;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaKeys;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Upgrade and uninstallation of a Pulse server that the pulse-server wizard installed on PostgreSQL.
 */
class PulseServerUpgradeUninstallTest extends PulseServerWebTest {


	@BeforeEach
	void install() throws Exception {
		// Any pulse2 database left from an earlier run is dropped, so the install below creates a
		// fresh one.
		dropPulse2Database();
		install = temp.resolve("install").toFile();
		port = freePort();
		assertEquals(0, WizardDriver.run(new String[] { "pulse-server", "--data", PAYLOAD }, config, w -> {
			toEngine(w, install, hostname, port, webPort, www, "INSTALLED");
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			finish(w);
		}));
		// Every test starts with the installed server answering on its port.
		assertTrue(answers(hostname, port));
	}

	@AfterEach
	void stop() throws Exception {
		try {
			stopServers();
		} finally {
			dropPulse2Database();
		}
	}

	@Test
	void upgradesASchemaOneVersionBackAndRelaunchesTheServer() throws Exception {
		int version = config.get(CheckDatabaseSchemaKeys.VERSION);
		try (Connection db = pg("pulse2")) {
			// The version is set one lower and a column is dropped, so the upgrade has a real
			// change to reapply that the check below can see.
			db.createStatement().execute("UPDATE PULSE2.PULSE2SCHEMAVERSION SET VERSION = " + (version - 1));
			db.createStatement().execute("ALTER TABLE PULSE2.UPDATESITEMETACACHE DROP COLUMN MIRRORSHASH");
		}
		// The old process id, compared after the upgrade to show the server was started anew.
		String pid = Files.readString(install.toPath().resolve("bin/pulseServer.pid"));
		// the web server page takes only a web root without the content of the earlier run
		deleteTree(new File(www, "content"));
		// The message shown when the setup password does not match the installed server's.
		String wrong = config.get(SetupUserPasswordKeys.ERROR_WRONG_PASSWORD);
		assertEquals(0, WizardDriver.run(new String[] { "pulse-server-upgrade", install.getPath(), "--data", PAYLOAD },
				config, w -> {
					w.page(ConfigureDatabaseSettingsKeys.TITLE);
					w.next();
					w.page(SetupUserPasswordKeys.TITLE);
					// The wrong password keeps the page and shows the message. The loop then
					// retries with SETUP_PASSWORD, which moves on.
					for (String password : new String[] { "wrong-secret", SETUP_PASSWORD }) {
						w.type("body", 0, password);
						w.type("body", 1, password);
						w.next();
						if (!password.equals(SETUP_PASSWORD)) {
							w.find(Label.class, null, wrong);
						}
					}
					webServerAndBranding(w, webPort, www, "Upgraded Organization");
					finish(w);
				}));
		try (Connection db = pg("pulse2")) {
			// The version is back to current, and information_schema lists the dropped column
			// again under its lower-case name.
			assertEquals(version, count(db, "SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"));
			assertEquals(1, count(db, "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'updatesitemetacache' AND column_name = 'mirrorshash'"));
		}
		assertTrue(answers(hostname, port));
		assertNotEquals(pid, Files.readString(install.toPath().resolve("bin/pulseServer.pid")));
		assertTrue(Files.readString(install.toPath().resolve("configuration/realms.xml")).contains("Upgraded Organization"));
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
		// the launcher settings may name the configuration relative to the folder the server starts in
		Path ini = install.toPath().resolve("bin/pulseServer.ini");
		// Rewrites the launcher's configfile entry as a path relative to bin, the form the
		// uninstaller must also resolve.
		Files.writeString(ini, Files.readString(ini).replaceAll("-Dpulse.configfile=.*", "-Dpulse.configfile=../configuration/pulse-postgres.conf"));
		// Pass false keeps the database and pass true removes it. Both run against the same
		// install, since the first uninstall leaves the database and role the second needs.
		for (boolean remove : new boolean[] { false, true }) {
			try (Connection db = pg("postgres")) {
				// the connections the earlier runs in this process left open, which their own processes would close
				db.createStatement().execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = 'pulse2'");
			}
			assertEquals(0, WizardDriver.run(new String[] { "pulse-server-uninstall", install.getPath(), "--data", PAYLOAD },
					config, w -> {
						// Without clicking the option, Next goes straight on and no database
						// settings are asked for.
						w.page(OfferSchemaRemovalKeys.TITLE);
						if (remove) {
							w.click("option");
							// back from the database settings, the page shows the choice, which stays
							w.next();
							w.page(ConfigureDatabaseSettingsKeys.TITLE);
							w.press(0);
							w.page(OfferSchemaRemovalKeys.TITLE);
							// The option's group is a private field, read by reflection to show a
							// selection survived the round trip through Back.
							TransSelectable option = w.find(TransSelectable.class, "option", null);
							Field group = TransSelectable.class.getDeclaredField("group");
							group.setAccessible(true);
							assertFalse(((TransSelectableGroup) group.get(option)).getSelection().isEmpty());
						}
						w.next();
						if (remove) {
							w.page(ConfigureDatabaseSettingsKeys.TITLE);
							// The database settings ask for an administrator, taken from the
							// environment, to drop the database and role.
							w.type("body", -2, env("INSTALLER_TEST_PG_USER"));
							w.type("body", -1, env("INSTALLER_TEST_PG_PASSWORD"));
							w.next();
						}
					}));
			// Either way the server no longer answers, and the database and role are gone only
			// when removal was chosen.
			assertFalse(answers(hostname, port));
			try (Connection db = pg("postgres")) {
				assertEquals(remove ? 0 : 1, count(db, "SELECT COUNT(*) FROM pg_database WHERE datname = 'pulse2'"));
				assertEquals(remove ? 0 : 1, count(db, "SELECT COUNT(*) FROM pg_roles WHERE rolname = 'pulse2'"));
			}
		}
	}

	/**
	 * Deletes the children first, because File.delete fails on a non-empty folder. listFiles
	 * returns null for a plain or missing file, which counts as no children.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			deleteTree(child);
		}
		file.delete();
	}
}
