/*
 * Drives AbstractModeBasedSequentialInstallProcessor against real zip archives in a temporary
 * directory. install builds a payload with two archives and a footprint file whose tab-separated
 * lines name a mode, a variable and an archive. The anonymous subclass accepts only the install
 * mode and maps two variables to directories, and the proxied data source context opens payload
 * files by name. The tests then check where the entries landed, which ones became executable, and
 * how a failing entry is reported.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.TestContextProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractModeBasedSequentialInstallProcessorTest {

	/**
	 * JUnit creates a fresh directory for each test, so neither test sees the other's extracted
	 * files.
	 */
	@TempDir
	File dir;

	private final TestContextProvider scope = new TestContextProvider();

	private SequenceResult install() throws IOException {
		File payload = new File(dir, "payload");
		// Each entry's content is its own name, which lets the first test compare a file's text
		// with its entry name.
		zip(new File(payload, "server.zip"), "bin/server", "conf/server.ini", "start.sh");
		zip(new File(payload, "data.zip"), "logs/readme.txt");
		// other modes and unknown variables are skipped without opening their (missing) archives
		Files.writeString(new File(payload, SequentialFootprintInstallProcessor.FOOTPRINT).toPath(),
				"# footprint\n\ninstall\tINSTALLDIR\tserver.zip\ninstall\tDATADIR\tdata.zip\n"
						+ "upgrade\tINSTALLDIR\tmissing.zip\ninstall\tOTHERDIR\tmissing.zip\n");
		// Every call on the proxied data source context opens the file named by its first argument
		// under payload. The IOException is wrapped because a Function cannot throw checked
		// exceptions.
		scope.with(IInstallerDataSourceContext.class, path -> {
			try {
				return new NamedInputStream((String) path, Files.newInputStream(new File(payload, (String) path).toPath()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		AbstractModeBasedSequentialInstallProcessor processor = new AbstractModeBasedSequentialInstallProcessor() {
			@Override
			protected boolean acceptsMode(String mode) {
				return "install".equals(mode);
			}

			@Override
			protected File getBaseDirectory(String variable) {
				// Any other variable yields null, which the OTHERDIR footprint line relies on to
				// be skipped.
				return "INSTALLDIR".equals(variable) ? new File(dir, "install")
						: "DATADIR".equals(variable) ? new File(dir, "data") : null;
			}
		};
		processor.init(scope, "extract", new TreeSet<String>());
		return processor.run(new NullProgressMonitor());
	}

	@Test
	void extractsAcceptedEntriesIntoTheirVariableDirectories() throws IOException {
		assertEquals(SequenceResult.SequenceResultType.NEXT, install().getType());

		assertEquals("conf/server.ini", Files.readString(new File(dir, "install/conf/server.ini").toPath()));
		// Zip writes no permission data here, so the executable flags on bin/server and start.sh,
		// and their absence on conf/server.ini, must come from the extraction itself.
		assertTrue(new File(dir, "install/bin/server").canExecute());
		assertTrue(new File(dir, "install/start.sh").canExecute());
		assertFalse(new File(dir, "install/conf/server.ini").canExecute());
		assertTrue(new File(dir, "data/logs/readme.txt").isFile());
	}

	@Test
	void failingEntryIsReportedWithArchiveAndEntry() throws IOException {
		// A plain file at install/conf stands where the conf directory must be created, so
		// extracting conf/server.ini fails.
		new File(dir, "install").mkdirs();
		Files.writeString(new File(dir, "install/conf").toPath(), "a file where a directory belongs");

		assertTrue(install().isFatalError());

		IStatus status = scope.errors.statuses.get(0);
		// The first reported status must carry an EntryExtractionException that names both the
		// archive and the entry; if it carries anything else, the cast fails the test.
		SequentialFootprintInstallProcessor.EntryExtractionException e =
				(SequentialFootprintInstallProcessor.EntryExtractionException) status.getException();
		assertEquals("server.zip", e.getFile().getName());
		assertEquals("conf/server.ini", e.getEntryName());
		// Only requires that some description was set, not its wording.
		assertTrue(scope.getContext(IUnexpectedErrorContext.class).getSimpleErrorDescription() != null);
	}

	private static void zip(File archive, String... entries) throws IOException {
		// Creates the parent directories first, because payload does not exist before the first
		// call.
		archive.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
	}
}
