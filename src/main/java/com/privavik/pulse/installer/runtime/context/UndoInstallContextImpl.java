/*
 * Records how to reverse each file-system change and replays those records newest first. Files to
 * restore are copied into a temporary snapshot directory when registered; files the run creates
 * are recorded with no copy, so undoing them only deletes them. Both undo and discard end the log
 * and remove the snapshots; entries added afterwards start a new log and a new snapshot directory.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUndoCheckpoint;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.log.InstallLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The undo log, filled at each side effect and run in reverse after a fatal error or a cancel. An
 * entry that returns an ERROR status stops the remaining undo.
 */
public class UndoInstallContextImpl extends TypedContext implements IUndoInstallContext {

	private final List<IUndoRunnable> log = new ArrayList<IUndoRunnable>();
	/**
	 * Created on the first snapshot and deleted together with the log.
	 */
	private Path snapshots;

	@Override
	public IUndoCheckpoint checkpoint() {
		return new IUndoCheckpoint() {
		};
	}

	@Override
	public void addFileToDelete(File file) {
		addUndoRunnable(new RestoreFile(file, null));
	}

	@Override
	public void addFileToRestore(File file) {
		// The copy is taken now, before the caller changes the file; a path that does not exist
		// yet gets no copy and is only deleted on undo.
		addUndoRunnable(new RestoreFile(file, snapshot(file)));
	}

	@Override
	public void addDirectoryToRestore(File directory, IProgressMonitor monitor) {
		addUndoRunnable(new RestoreFile(directory, snapshot(directory)));
	}

	@Override
	public synchronized void addUndoRunnable(IUndoRunnable runnable) {
		log.add(runnable);
	}

	/**
	 * Undoes every entry, latest first, then forgets the log.
	 */
	public synchronized void undo(IProgressMonitor monitor) {
		// One unit of work per entry, e.g. three entries give three splits of the monitor.
		SubMonitor progress = SubMonitor.convert(monitor, log.size());
		while (!log.isEmpty()) {
			IUndoRunnable runnable = log.remove(log.size() - 1);
			IStatus status;
			try {
				status = runnable.run(progress.split(1));
				runnable.cleanup(progress);
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.privavik.pulse.installer", "Undo failed", e);
			}
			// Warnings and infos go on to the next entry; after an ERROR the older entries are not
			// undone, but discard still cleans them up and clears them.
			if (status.getSeverity() >= IStatus.ERROR) {
				InstallLog.install().log(Level.SEVERE, "Undo stopped: " + status.getMessage(), status.getException());
				break;
			}
		}
		discard();
	}

	/**
	 * Forgets the log after a completed run.
	 */
	public synchronized void discard() {
		// Entries still here were never run; their cleanup gets no monitor.
		for (IUndoRunnable runnable : log) {
			runnable.cleanup(null);
		}
		log.clear();
		if (snapshots != null) {
			delete(snapshots.toFile());
			snapshots = null;
		}
	}

	/**
	 * Copies a file or tree into the snapshot directory under a name from the current log size,
	 * e.g. the first registration gets 0; a missing path gives null.
	 */
	private synchronized File snapshot(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			if (snapshots == null) {
				snapshots = Files.createTempDirectory("installer-undo");
			}
			Path copy = snapshots.resolve(String.valueOf(log.size()));
			copy(file.toPath(), copy);
			return copy.toFile();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot keep a copy of " + file + " for the undo", e);
		}
	}

	/**
	 * Files.walk lists a parent before its children, so each directory exists before its files are
	 * copied in; for a single file the one path relativizes to an empty string and lands on the
	 * target itself.
	 */
	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES,
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void delete(File file) {
		// A dangling symbolic link reports as not existing yet is still removed.
		if (!file.exists() && !Files.isSymbolicLink(file.toPath())) {
			return;
		}
		try (Stream<Path> paths = Files.walk(file.toPath())) {
			// Reverse order puts children before their parents, so each directory is empty when
			// deleted; a single failed delete is ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			InstallLog.io().log(Level.WARNING, "Cannot delete " + file, e);
		}
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	private static final class RestoreFile implements IUndoRunnable {

		private final File file;
		private final File copy;

		RestoreFile(File file, File copy) {
			this.file = file;
			this.copy = copy;
		}

		@Override
		public IStatus run(IProgressMonitor monitor) {
			// The current file or tree is removed first so the copy does not merge with what the
			// run left there.
			delete(file);
			try {
				if (copy != null) {
					copy(copy.toPath(), file.toPath());
				}
			} catch (IOException e) {
				return new Status(IStatus.ERROR, "com.privavik.pulse.installer", "Cannot restore " + file, e);
			}
			InstallLog.io().info((copy == null ? "Deleted " : "Restored ") + file);
			return Status.OK_STATUS;
		}

		@Override
		public void cleanup(IProgressMonitor monitor) {
		}

		@Override
		public int getWorkEstimate() {
			return 1;
		}
	}
}
