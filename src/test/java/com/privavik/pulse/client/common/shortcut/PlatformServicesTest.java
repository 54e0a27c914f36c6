/*
 * Checks that PlatformServices.deleteAll removes a folder tree, including a symbolic link inside
 * it, without following that link.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


class PlatformServicesTest {

	@Test
	void deleteAllRemovesTheTreeButNotWhatLinksPointTo(@TempDir File dir) throws Exception {
		File outside = new File(dir, "outside");
		outside.mkdirs();
		File kept = new File(outside, "kept.txt");
		Files.writeString(kept.toPath(), "x");
		File tree = new File(dir, "server/plugins");
		tree.mkdirs();
		Files.writeString(new File(tree, "a.jar").toPath(), "a");
		// The link points out of the tree; if deleteAll descended into it, kept.txt would be
		// deleted and the last assertion would fail.
		Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());

		assertTrue(PlatformServices.getInstance().deleteAll(new File(dir, "server"), new NullProgressMonitor()));
		assertFalse(new File(dir, "server").exists());
		assertTrue(kept.exists());
	}
}
