/*
 * Serves payload files to steps by relative path, and measures and checks the JRE shipped in the
 * payload directory. validate reports an error status when that directory is missing; the other
 * methods then fall back to the classpath or return zero and false.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.model.MJre;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The installer's payload: files under the payload directory, else classpath resources under
 * installer/.
 */
public class InstallerDataSourceContextImpl extends TypedContext implements IInstallerDataSourceContext {

	private final File payload;

	public InstallerDataSourceContextImpl(File payload) {
		this.payload = payload;
	}

	@Override
	public NamedInputStream getData(String path) throws IOException {
		File file = new File(payload, path);
		// A file in the payload directory takes precedence; a directory of that name does not
		// count and falls through to the classpath.
		if (file.isFile()) {
			return new NamedInputStream(path, new FileInputStream(file));
		}
		InputStream in = InstallerDataSourceContextImpl.class.getClassLoader().getResourceAsStream("installer/" + path);
		if (in == null) {
			throw new FileNotFoundException(path + " is neither in " + payload + " nor on the classpath");
		}
		return new NamedInputStream(path, in);
	}

	@Override
	public long getJREDiskspace() {
		// Total bytes of all files below payload/jre.
		return size(new File(payload, "jre"));
	}

	@Override
	public boolean needsToCopyJRE(MJre jre) {
		// True only when a JRE is modelled and its path, file or directory, exists in the payload.
		return jre != null && new File(payload, jre.getPath()).exists();
	}

	private static long size(File file) {
		File[] children = file.listFiles();
		// listFiles is null for a plain file or a missing path, so recursion stops there;
		// directories add no size themselves, and a missing path counts 0.
		long size = file.isFile() ? file.length() : 0;
		for (int i = 0; children != null && i < children.length; i++) {
			size += size(children[i]);
		}
		return size;
	}

	@Override
	public IStatus validate() {
		return payload.isDirectory() ? Status.OK_STATUS : Status.error("No payload directory " + payload);
	}
}
