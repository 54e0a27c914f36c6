/*
 * Base for the pulse-server tests: before each test it starts nginx on a free port, serving a www
 * folder in the test's temp folder. The subclasses set install and port before their wizard runs.
 * stopServers then uses those to stop the Pulse server and destroys nginx afterwards, even if
 * stopping the Pulse server failed.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import static com.privavik.pulse.installer.server.delivery.internal.ServerTestSupport.*;

import com.privavik.pulse.installer.runtime.context.ConfigurationContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Pulse server job beside Debian's nginx, which serves a web root in the test's folder.
 */
abstract class PulseServerWebTest {

	/**
	 * The payload folder relative to the working directory. Tests that need a changed payload copy
	 * it into temp.
	 */
	static final String PAYLOAD = "target/payload/pulse-server";

	final ConfigurationContextImpl config = new ConfigurationContextImpl("pulse-server");

	@TempDir
	Path temp;

	String hostname;
	File www;
	int webPort;
	Process nginx;
	File install;
	int port;

	@BeforeEach
	void startWebServer() throws Exception {
		hostname = env("INSTALLER_TEST_HOSTNAME");
		www = Files.createDirectories(temp.resolve("www")).toFile();
		webPort = freePort();
		// The handle is kept so stopServers can destroy this process.
		nginx = startNginx(temp, www, hostname, webPort);
	}

	/** Stops the Pulse server, then nginx. */
	void stopServers() throws Exception {
		try {
			stopPulseServer(install, hostname, port);
		} finally {
			nginx.destroy();
			// Waits at most ten seconds for nginx to exit after the destroy signal.
			nginx.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
