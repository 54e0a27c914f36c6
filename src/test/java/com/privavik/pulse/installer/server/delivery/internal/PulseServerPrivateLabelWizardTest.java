/*
 * Runs the pulse-server-private-label wizard, which takes the pulse-server pages plus the install
 * options. The tests check that the manager's installers are built and that the Pulse server
 * itself serves the downloads, without a separate web server. Each test gets a free port and a
 * fresh install folder. The pulse2 PostgreSQL database is dropped before and after each test, and
 * the after hook stops the server even when the test failed. toOptions walks the shared pages
 * through directory, branding and setup password to the install-mode page, where each test picks
 * its database.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.module.ui.choice.InstallModeKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;
import com.privavik.pulse.installer.server.delivery.module.ConfigureBundledDatabaseKeys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pulse-server-private-label wizard: the database comes from the install options, the Pulse
 * server serves the downloads from its web root and the manager's installers are built too.
 */
class PulseServerPrivateLabelWizardTest {

	private static final String[] ARGS = { "pulse-server-private-label", "--data", "target/payload/pulse-server" };

	/**
	 * Both names are given, so keys of the pulse-server wizard and of the private-label wizard
	 * resolve.
	 */
	private final ConfigurationContextImpl config = new ConfigurationContextImpl("pulse-server", "pulse-server-private-label");

	@TempDir
	Path temp;

	private String hostname;
	private File install;
	private int port;

	@BeforeEach
	void clean() throws Exception {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		install = temp.resolve("install").toFile();
		port = freePort();
		dropPulse2Database();
	}

	@AfterEach
	void stop() throws Exception {
		try {
			stopPulseServer(install, hostname, port);
		} finally {
			// Dropped in finally, so a failure while stopping the server still leaves no database
			// for the next test.
			dropPulse2Database();
		}
	}

	@Test
	void buildsTheManagerOnTheBundledDatabaseAndServesTheDownloads() throws Exception {
		// option1 is the bundled PostgreSQL, which needs 5432 free.
		assertFalse(answers("localhost", 5432), "port 5432 is taken");
		assertEquals(0, WizardDriver.run(ARGS, config, w -> {
			toOptions(w);
			w.click("option1");
			w.next();
			w.page(ConfigureBundledDatabaseKeys.TITLE);
			w.type("body", 0, "bundled-secret");
			w.type("body", 1, "bundled-secret");
			w.next();
			finish(w);
		}));
		// The content tree lies under webRoot in the install folder, and it holds the manager's
		// site and its onemeta site.
		File content = new File(install, "webRoot/content");
		assertTrue(new File(content, "manager/content.xml").isFile());
		assertTrue(new File(content, "installers/onemeta/manager/content.xml").isFile());
		// imported.log must show the manager's installer properties imported for all platforms.
		assertTrue(Files.readString(new File(install, "bin/imported.log").toPath())
				.contains("installer\tall\t" + new File(install, "configuration/oneinstall-manager.properties")));
		String toc = Files.readString(new File(install, "index.html").toPath());
		assertTrue(toc.contains(new File(install, "configuration/manager-site.zip").toURI().toString()), toc);
		// the loaded configuration points at the content the server serves
		String web = "http://" + hostname + ":" + port + "/downloads/content/";
		// Each pair names a configuration file and a text it must hold, which points at the
		// server's /downloads/content/ address.
		for (String[] file : new String[][] { { "realms.xml", "content=\"" + web + "\"" }, { "sample.properties", "=" + web },
				{ "installer.properties", "=" + web + "installers/" }, { "public-catalog.xml", "site=\"" + web + "example-rcp/\"" } }) {
			assertTrue(Files.readString(new File(install, "configuration/" + file[0]).toPath()).contains(file[1]), file[0]);
		}
		assertEquals(200, responseCode(web + "content.xml"));
		String downloads = web + "installers/";
		// Each built download must exist on disk, be linked from the TOC by its full URL and be
		// served with status 200.
		for (String file : new String[] { "oneinstall/manager-1.0-linux.run", "oneinstall/manager-1.0-win32.exe",
				"oneinstall/manager-1.0-macosx.dmg", "oneinstall-aux/manager-1.0-installer.html",
				"oneinstall-sites/manager-1.0-installer-onemeta-site.zip", "oneinstall/galileo-3.5-linux.run" }) {
			assertTrue(new File(content, "installers/" + file).isFile(), file);
			assertTrue(toc.contains("\"" + downloads + file + "\""), file);
			assertEquals(200, responseCode(downloads + file), file);
		}
	}

	@Test
	void refusesAnExistingContentDirectory() throws Exception {
		// A content folder already holding a file must make the run fail before anything
		// overwrites it.
		File kept = new File(install, "webRoot/content/kept.html");
		assertTrue(kept.getParentFile().mkdirs());
		Files.writeString(kept.toPath(), "kept");
		assertEquals(1, WizardDriver.run(ARGS, config, w -> {
			toOptions(w);
			// option2 is the external database, filled in from the PostgreSQL settings in the
			// environment.
			w.click("option2");
			w.next();
			database(w, "PostgreSQL", env("INSTALLER_TEST_PG_PASSWORD"));
			w.page(GenericErrorKeys.TITLE);
			// The error page names the existing folder in brackets.
			assertTrue(w.labels().contains("[" + kept.getParent() + "] already exists"), w.labels());
			w.next();
		}));
		// The file keeps its text, and no server was left running.
		assertEquals("kept", Files.readString(kept.toPath()));
		assertFalse(answers(hostname, port));
	}

	// Fills the pages up to the install options.
	private void toOptions(WizardDriver w) {
		directory(w, install, hostname, port);
		branding(w, "Example Organization");
		setupPasswordAndSamples(w);
		w.page(InstallModeKeys.TITLE);
	}
}
