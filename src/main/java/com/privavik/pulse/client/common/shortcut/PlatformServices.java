/*
 * Singleton helpers that start a program in a given working directory and delete whole file trees
 * while reporting progress to an Eclipse progress monitor.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.fileutil.ProcessSpawn;

public class PlatformServices {

	private static final PlatformServices INSTANCE = new PlatformServices();

	public static PlatformServices getInstance() {
		return INSTANCE;
	}

	public IProcessSpawn exec(File workingDir, String[] command) throws IOException {
		// The array is wrapped as a list and handed to the list overload.
		return exec(workingDir, Arrays.asList(command));
	}

	/**
	 * Starts a long-running program without waiting for it. Its output is discarded so that it can
	 * never block on a full pipe, and it outlives the installer.
	 */
	public IProcessSpawn exec(File workingDir, List<String> command) throws IOException {
		Process process = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true)
				.redirectOutput(Redirect.DISCARD).start();
		// Closing stdin right away means the child reads end of input instead of waiting for data.
		process.getOutputStream().close();
		return new ProcessSpawn(process);
	}

	/**
	 * Deletes the file or directory tree as far as it can, without following symbolic links and
	 * without throwing; returns whether it is gone.
	 */
	public boolean deleteAll(File file, IProgressMonitor monitor) {
		// A symbolic link counts as a leaf, so only the link itself is deleted and never its
		// target's contents; listFiles gives null for plain files and unreadable directories.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		// One unit for each child plus one for this entry; for example, three children make four
		// units, and each child's recursion uses one of them.
		SubMonitor progress = SubMonitor.convert(monitor, children == null ? 1 : children.length + 1);
		if (children != null) {
			for (File child : children) {
				deleteAll(child, progress.newChild(1));
			}
		}
		// delete fails on a directory that still holds a child it could not remove; a false from
		// delete still counts as gone when nothing exists at the path any more.
		boolean gone = file.delete() || !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
		progress.done();
		return gone;
	}
}
