/*
 * Installs a payload described by a footprint list in the installer's data source. Each line names
 * a mode, a directory variable and a zip archive. runWithErrorHandling reads the whole list first.
 * It then unpacks each archive whose mode acceptsMode takes and whose variable getBaseDirectory
 * resolves; other lines are skipped. Extraction rejects entries whose canonical path falls outside
 * the target, and wraps per-entry IO failures with the archive and entry name. describeError adds
 * nothing, so every failure takes the base class's fatal path.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({ IInstallerDataSourceContext.class, IProfileP2Context.class })
public class SequentialFootprintInstallProcessor extends ProcessorWithFatalErrorHandling {

	public static final String FOOTPRINT = "footprint.list";

	// Records which archive and which entry failed; the underlying IOException is kept as the
	// cause.
	public static class EntryExtractionException extends Exception {

		private static final long serialVersionUID = 1L;

		private final File file;
		private final String entryName;

		public EntryExtractionException(File file, String entryName, Throwable cause) {
			super("Cannot extract " + entryName + " from " + file, cause);
			this.file = file;
			this.entryName = entryName;
		}

		public File getFile() {
			return file;
		}

		public String getEntryName() {
			return entryName;
		}
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		IInstallerDataSourceContext source = getContextProvider().getContext(IInstallerDataSourceContext.class);
		List<String[]> footprint = readFootprint(source);
		// One unit per footprint line, accepted or not, so the progress reaches its total.
		SubMonitor progress = SubMonitor.convert(monitor, footprint.size());
		for (String[] line : footprint) {
			// Checked once per line, so a cancel takes effect between archives, not in the middle
			// of one.
			progress.checkCanceled();
			// A null directory skips the line; both rejected modes and unresolvable variables end
			// up here.
			File target = acceptsMode(line[0]) ? getBaseDirectory(line[1]) : null;
			if (target != null) {
				// The archive stream is closed after extraction, even when extraction fails.
				try (InputStream in = source.getData(line[2])) {
					// This File only names the archive in error messages; the bytes come from the
					// stream.
					extract(new File(line[2]), in, target);
				}
			}
			progress.worked(1);
		}
		return SequenceResult.createNext();
	}

	// A new installation; a subclass adds the other modes it lays down.
	protected boolean acceptsMode(String mode) {
		return "install".equals(mode);
	}

	// Only INSTALLDIR resolves, to the p2 profile's install-folder property. With no profile or no
	// such property it returns null, and those lines are skipped.
	protected File getBaseDirectory(String variable) {
		if (!"INSTALLDIR".equals(variable)) {
			return null;
		}
		IProfile profile = getContextProvider().getContext(IProfileP2Context.class).getProfile();
		String folder = profile == null ? null : profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		return folder == null ? null : new File(folder);
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		return false;
	}

	private static List<String[]> readFootprint(IInstallerDataSourceContext source) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(source.getData(FOOTPRINT), StandardCharsets.UTF_8))) {
			String line;
			int number = 0;
			while ((line = reader.readLine()) != null) {
				number++;
				// Blank lines and lines starting with # are skipped but still counted, so the
				// number in the error matches the file. A # after leading spaces is not treated as
				// a comment.
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				// Needs exactly three tab-separated fields. For example,
				// "install\tINSTALLDIR\tcore.zip" gives {install, INSTALLDIR, core.zip}. split
				// drops trailing empty fields, so "install\tINSTALLDIR\t" has only two fields and
				// fails.
				String[] fields = line.split("\t");
				if (fields.length != 3) {
					throw new IOException(FOOTPRINT + " line " + number + " is not mode<TAB>variable<TAB>archive");
				}
				result.add(new String[] { fields[0].trim(), fields[1].trim(), fields[2].trim() });
			}
		}
		return result;
	}

	private static void extract(File archive, InputStream in, File target) throws IOException, EntryExtractionException {
		// The trailing separator makes the prefix check exact: with root /opt/app/, an entry
		// resolving to /opt/app2/x does not match.
		String root = target.getCanonicalPath() + File.separator;
		// The zip stream is not closed here; the caller's try-with-resources closes the underlying
		// stream.
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			String name = entry.getName();
			try {
				File file = new File(target, name);
				// Canonical paths resolve .. and symbolic links, so an entry such as ../../x is
				// caught before anything is written.
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry leaves the target directory");
				}
				if (entry.isDirectory()) {
					mkdirs(file);
					continue;
				}
				// Parent directories are created here for files whose directory entry is missing
				// or comes later in the archive.
				mkdirs(file.getParentFile());
				try (OutputStream out = new FileOutputStream(file)) {
					// transferTo copies only up to the end of the current entry.
					zip.transferTo(out);
				}
				// Entries under a bin directory, or ending in .sh, are made executable for all
				// users (ownerOnly is false).
				if (name.startsWith("bin/") || name.contains("/bin/") || name.endsWith(".sh")) {
					file.setExecutable(true, false);
				}
			} catch (IOException e) {
				// Extraction stops at the first failing entry; entries already written stay on
				// disk.
				throw new EntryExtractionException(archive, name, e);
			}
		}
	}

	// Passes when the directory already exists; fails only when it is absent and cannot be
	// created.
	private static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
	}
}
