/*
 * Drives IncomingSitesProcessor against a temporary base folder. Each test lays out an installed
 * site under data/core/sites/main, a staged copy beside it named main.incoming and, in one case, a
 * staged JRE under server/jre.incoming. The run helper wires the contexts the processor reads and
 * runs it once. The assertions then check the files left on disk. Merge cases use real p2 simple
 * artifact repositories built through the shared provisioning agent, so the merged content can be
 * read back through p2.
 */
package com.privavik.delivery.server.installer.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.runtime.ContextRegistry;
import com.privavik.pulse.installer.runtime.context.BaseDirectoryContextImpl;
import com.privavik.pulse.installer.runtime.context.UnexpectedErrorContextImpl;
import com.privavik.pulse.installer.server.delivery.context.DeliveryDataDirContextImpl;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IncomingSitesProcessorTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so tests share no
	 * files.
	 */
	@TempDir
	Path base;

	private final ContextRegistry contexts = new ContextRegistry();

	/**
	 * Registration comes before getContext so the context objects exist; the data dir is
	 * base/data, which is where the sites below are written.
	 */
	private SequenceResult run() {
		contexts.register(BaseDirectoryContextImpl.class);
		contexts.register(DeliveryDataDirContextImpl.class);
		contexts.register(UnexpectedErrorContextImpl.class);
		contexts.getContext(IBaseDirectoryContext.class).setBaseDirectory(base.toFile());
		contexts.getContext(IDeliveryDataDirContext.class).setDataDir(base.resolve("data").toFile());
		IncomingSitesProcessor processor = new IncomingSitesProcessor();
		// The id and the empty set are the only direct configuration; everything else comes from
		// the contexts and the files.
		processor.init(contexts, "incoming", Set.of());
		return processor.run(new NullProgressMonitor());
	}

	private Path write(String path, String text) throws IOException {
		Path file = base.resolve(path);
		Files.createDirectories(file.getParent());
		// Creates missing parent folders first, so any relative path can be written in one call;
		// returns the file's path.
		return Files.writeString(file, text);
	}

	@Test
	void replaceRuleSwapsTheSiteAndTheStagedJre() throws Exception {
		write("data/core/sites/main/old.txt", "old");
		write("data/core/sites/main.incoming/new.txt", "new");
		// With replace=true the staged folder replaces the installed one wholesale, so old.txt
		// must vanish.
		write("data/core/sites/main.incoming/incoming.rule", "replace=true\n");
		write("server/jre/bin/java", "old jre");
		write("server/jre.incoming/bin/java", "new jre");
		// jreexecs.txt lists paths under the staged JRE that must be executable once it is moved
		// into place.
		write("server/jre.incoming/jreexecs.txt", "bin/java\n");

		assertEquals(SequenceResult.SequenceResultType.NEXT, run().getType());

		assertEquals("new", Files.readString(base.resolve("data/core/sites/main/new.txt")));
		assertFalse(Files.exists(base.resolve("data/core/sites/main/old.txt")));
		assertFalse(Files.exists(base.resolve("data/core/sites/main.incoming")));
		assertEquals("new jre", Files.readString(base.resolve("server/jre/bin/java")));
		assertTrue(Files.isExecutable(base.resolve("server/jre/bin/java")));
		assertFalse(Files.exists(base.resolve("server/jre.incoming")));
	}

	@Test
	void mergeRuleKeepsTheArtifactsOnlyTheInstalledSiteHas() throws Exception {
		Path installed = base.resolve("data/core/sites/main");
		Path incoming = base.resolve("data/core/sites/main.incoming");
		// Pairs of id and content: installed has a and b, incoming has b and c; after merging, b
		// must carry the incoming bytes.
		site(installed, "a", "installed a", "b", "installed b");
		site(incoming, "b", "incoming b", "c", "incoming c");
		write("data/core/sites/main.incoming/incoming.rule", "merge=true\n");

		assertEquals(SequenceResult.SequenceResultType.NEXT, run().getType());

		assertFalse(Files.exists(incoming));
		assertEquals("installed a", Files.readString(installed.resolve("plugins/a_1.0.0.jar")));
		assertEquals("incoming b", Files.readString(installed.resolve("plugins/b_1.0.0.jar")));
		assertEquals("incoming c", Files.readString(installed.resolve("plugins/c_1.0.0.jar")));
		IArtifactRepositoryManager manager = manager();
		// Dropping any repository the manager holds for this location forces loadRepository to
		// read the merged index from disk.
		manager.removeRepository(installed.toUri());
		IArtifactRepository merged = manager.loadRepository(installed.toUri(), new NullProgressMonitor());
		for (String id : new String[] { "a", "b", "c" }) {
			assertTrue(merged.contains(merged.createArtifactKey("osgi.bundle", id, Version.create("1.0.0"))), id);
		}
	}

	@Test
	void missingRuleFileIsAFatalErrorAndLeavesBothSites() throws Exception {
		write("data/core/sites/main/old.txt", "old");
		write("data/core/sites/main.incoming/new.txt", "new");

		// Without incoming.rule the processor must stop before touching either folder.
		assertTrue(run().isFatalError());

		assertEquals("Can not proceed incoming site, incoming rule does not exist",
				((UnexpectedErrorContextImpl) contexts.getContext(IUnexpectedErrorContext.class)).getErrors().get(0).getMessage());
		assertTrue(Files.exists(base.resolve("data/core/sites/main/old.txt")));
		assertTrue(Files.exists(base.resolve("data/core/sites/main.incoming/new.txt")));
	}

	@Test
	void mergeThatCannotReadTheInstalledSiteIsAFatalErrorAndKeepsIt() throws Exception {
		// main is a plain folder with no repository index, so a merge cannot read it; nothing may
		// be deleted and the rule file must remain.
		write("data/core/sites/main/only-installed.txt", "kept");
		site(base.resolve("data/core/sites/main.incoming"), "b", "incoming b");
		write("data/core/sites/main.incoming/incoming.rule", "merge=true\n");

		assertTrue(run().isFatalError());

		assertEquals("kept", Files.readString(base.resolve("data/core/sites/main/only-installed.txt")));
		assertTrue(Files.exists(base.resolve("data/core/sites/main.incoming/incoming.rule")));
	}

	/** A simple artifact repository holding bundles id_1.0.0 with the given contents. */
	private static void site(Path location, String... contents) throws Exception {
		IArtifactRepositoryManager manager = manager();
		IArtifactRepository repository = manager.createRepository(location.toUri(), location.getFileName().toString(),
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
		// contents is read in id and content pairs, so it must have an even length; each pair
		// becomes bundle id_1.0.0.
		for (int i = 0; i < contents.length; i += 2) {
			try (OutputStream out = repository.getOutputStream(repository.createArtifactDescriptor(
					repository.createArtifactKey("osgi.bundle", contents[i], Version.create("1.0.0"))))) {
				out.write(contents[i + 1].getBytes());
			}
		}
		// Removing the repository from the manager keeps later loads from reusing this in-memory
		// instance.
		manager.removeRepository(location.toUri());
	}

	private static IArtifactRepositoryManager manager() {
		return (IArtifactRepositoryManager) P2Provider.getAgent().getService(IArtifactRepositoryManager.SERVICE_NAME);
	}
}
