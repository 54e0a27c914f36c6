/*
 * Checks that DeliveryCenterRegistry stores and removes the server installation path while
 * user.home points at a temporary directory. The property is redirected before getInstance and
 * restored afterwards, so anything the registry keeps under the user home lands in the temporary
 * directory. The expected path is the absolute form of the directory set under the
 * delivery.center.server key, and removeGuid with that key clears it again.
 */
package com.privavik.pulse.installer.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryCenterRegistryTest {

	@Test
	void keepsAndRemovesTheServerInstallationPath(@TempDir File home) throws Exception {
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			DeliveryCenterRegistry registry = DeliveryCenterRegistry.getInstance();
			assertNull(registry.getServerInstallationPath());
			File installDir = new File(home, "secure-delivery-center");
			registry.setInstallationPath("delivery.center.server", installDir);
			assertEquals(installDir.getAbsoluteFile(), registry.getServerInstallationPath());
			registry.removeGuid("delivery.center.server");
			assertNull(registry.getServerInstallationPath());
		} finally {
			// Restored in finally so that a failing assertion does not leave later tests with the
			// temporary home.
			System.setProperty("user.home", userHome);
		}
	}
}
