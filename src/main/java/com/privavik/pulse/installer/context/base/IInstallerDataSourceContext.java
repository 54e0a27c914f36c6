/*
 * Typed context that opens named data streams by path, which may throw IOException. It also
 * reports JRE disk space as a long and says whether a given MJre must be copied.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.model.MJre;

import java.io.IOException;

public interface IInstallerDataSourceContext extends ITypedContext {
	NamedInputStream getData(String path) throws IOException;

	long getJREDiskspace();

	boolean needsToCopyJRE(MJre jre);
}
