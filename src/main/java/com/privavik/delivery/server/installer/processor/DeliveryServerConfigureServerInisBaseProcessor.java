/*
 * Rewrites the server launcher ini for Windows and macOS and writes a welcome HTML page whose
 * links point at the server, leaving the host/port text to subclasses. configureServerIniFile
 * streams the existing ini into a sibling ".new" file, copying each non-blank line and inserting
 * or appending entries, then deletes the original and renames the copy into its place. The path
 * helpers all resolve from the base directory context: the server directory is the base directory
 * plus the configured main directory name, and the ini and configuration files sit beneath it.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.processor.CommonMainFootPrintPathKeys;
import com.privavik.pulse2.common.util.SafeFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;

public abstract class DeliveryServerConfigureServerInisBaseProcessor extends
		ProcessorWithFatalErrorHandling {
	
	protected final void configureServerIniFile() throws IOException {
		// Platform.getOS reports the running OS; only "win32" and "macosx" get any ini changes,
		// and every other OS returns early at the guard below.
		boolean isWin = "win32".equals(Platform.getOS());
		boolean isMac = "macosx".equals(Platform.getOS());
		File jliFile = null;
		// On macOS the -vm entry is written only when the bundled libjli exists; otherwise a
		// warning is logged and isMac is cleared, so the file is left unchanged.
		if (isMac) {
			File jliBundledFile = new File(getServerDirectory(), "jre/jre/lib/jli/libjli.dylib");
			if (jliBundledFile.isFile()) {
				jliFile = jliBundledFile;
			} else {
				InstallLog.install().log(Level.WARNING, "Expected to find bundled JRE with server VM, but not found at " + jliBundledFile);
				isMac = false;
			}
		}
		if (!(isWin || isMac))
			return;

		File serverIni = getServerIniFile();
		// The rewrite goes to a separate ".new" file so the original stays readable until the copy
		// is complete.
		File serverIniNew = new File(serverIni.getAbsolutePath() + ".new");

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(serverIni)));
		try {
			PrintWriter writer = new PrintWriter(serverIniNew, "ISO-8859-1"); //$NON-NLS-1$
			try {
				boolean vmArgsFound = false;
				boolean osNameFound = false;
				boolean osArchFound = false;
				boolean osVersionFound = false;

				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are trimmed and blank lines dropped, so the output can differ from the
					// input even when nothing is added.
					line = line.trim();
					if (line.length() == 0)
						continue;

					// The launcher treats everything after -vmargs as VM arguments, so -vm and its
					// path are emitted just before that line; clearing isMac stops the end-of-file
					// append from writing them a second time.
					if (line.equals("-vmargs")) {//$NON-NLS-1$
						vmArgsFound = true;
						if (isMac) {
							writer.println("-vm");
							writer.println(jliFile.getAbsolutePath());
							isMac = false;
						}
					}

					// These three flags record which os properties the file already sets, so the
					// Windows branch adds only the missing ones and keeps existing values.
					if (line.startsWith("-Dos.name=")) { //$NON-NLS-1$
						osNameFound = true;
					}

					if (line.startsWith("-Dos.version=")) { //$NON-NLS-1$
						osVersionFound = true;
					}

					if (line.startsWith("-Dos.arch=")) { //$NON-NLS-1$
						osArchFound = true;
					}

					writer.println(line);
				}

				// Reached with isMac still true only when no -vmargs line was seen, so -vm and the
				// library path go at the end of the file.
				if (isMac) {
					writer.println("-vm");
					writer.println(jliFile.getAbsolutePath());
				}
				
				// For example, an ini holding -vmargs and -Dos.name=X gains only the -Dos.version
				// and -Dos.arch lines; if -vmargs is absent it is appended first, so the added
				// properties land after it.
				if (isWin) {
					if (!vmArgsFound)
						writer.println("-vmargs"); //$NON-NLS-1$
					if (!osNameFound)
						writer.println("-Dos.name=Windows XP"); //$NON-NLS-1$
					if (!osVersionFound)
						writer.println("-Dos.version=5.1"); //$NON-NLS-1$
					if (!osArchFound)
						writer.println("-Dos.arch=x86"); //$NON-NLS-1$
				}
			} finally {
				// Closing in finally flushes the copy and releases the handle even when reading
				// fails part way.
				writer.close();
			}
		} finally {
			reader.close();
		}

		// The original is deleted first so its path is free for the rename of the completed copy.
		serverIni.delete();
		SafeFileUtil.safeRename(serverIniNew, serverIni);
	}
	
	/**
	 * Overwrites the welcome page with links to the server. getServerHostAndPort gives the host or
	 * host:port text used as the authority of each link.
	 */
	protected void configureOpenFirstHTML() throws IOException {
		final String hostAndPort = getServerHostAndPort();
		// PrintWriter(File) truncates any existing page, so the whole page is regenerated on every
		// run.
		PrintWriter writer = new PrintWriter(getOpenFirstHTMLFile());
		writer.println("<html><head><title>Welcome to your Secure Delivery Center</title></head>");
		writer.println("<body bgcolor=\"#1f83b4\"><table border=0 cellspacing=20 width=100% height=90%>");
		writer.println("<tr width=100% height=\"100%\" valign=\"center\" align=\"center\">");
		writer.println("<td><font color=\"#ffffff\" face=\"arial,Helvetica,sans-serif\"><font size=\"+2\"><strong>SECURE DELIVERY CENTER</strong></font><br><br>");
		writer.println("<font color=\"#eeeeee\">To get started with SDC, use the following links:</font><br><br><table border=0 cellspacing=10>");
		writer.println("<tr><td><a href=\"http://" + hostAndPort + "/admin/firststeps/\" target=\"firststeps\"><font color=\"#90d9ff\">First Steps</font></a></td>");
		writer.println("<td><font color=\"#7cb9e0\">Get started with your SDC installation setup.</font></td></tr>");
		writer.println("<tr><td><a href=\"http://" + hostAndPort + "/\" target=\"enduser\"><font color=\"#90d9ff\">End-User Portal</font></a></td>");
		writer.println("<td><font color=\"#7cb9e0\">Access your SDC portal's end-user home page.</font></td></tr>");
		writer.println("<tr><td><a href=\"http://" + hostAndPort + "/admin/\" target=\"admin\"><font color=\"#90d9ff\">Admin Portal</font></a></td>");
		writer.println("<td><font color=\"#7cb9e0\">Access your SDC's administration portal.</font></td></tr>");
		writer.println("<tr><td><a href=\"http://" + hostAndPort + "/help/\" target=\"help\"><font color=\"#90d9ff\">Documentation</font></a></td>");
		writer.println("<td><font color=\"#7cb9e0\">Review help documentation on SDC.</font></td></tr>");
		writer.println("</table></font></td></tr></table></html>");
		writer.close();
	}
	
	/**
	 * Returns the host, or host:port when the port is not 80, used as the authority of every
	 * welcome-page link.
	 */
	protected abstract String getServerHostAndPort();
	
	/**
	 * The launcher ini lives directly in the server directory under this fixed name.
	 */
	protected final File getServerIniFile() {
		return new File(getServerDirectory(), "deliveryCenterServer.ini"); //$NON-NLS-1$
	}
	
	protected final File getConfigIniFile() {
		return new File(getConfigurationDirectory(), "config.ini"); //$NON-NLS-1$
	}

	protected final File getConfigurationDirectory() {
		return new File(getServerDirectory(), "configuration");
	}
	
	/**
	 * The welcome page sits in the base directory itself, not in the server directory.
	 */
	protected final File getOpenFirstHTMLFile() {
		IBaseDirectoryContext idc = getContextProvider().getContext(IBaseDirectoryContext.class);
		return new File(idc.getBaseDirectory(), "Open First.html");
	}
	
	/**
	 * Every other path helper here builds on this directory, so the configured main directory name
	 * determines where all ini files are read and written.
	 */
	protected final File getServerDirectory() {
		IConfigurationContext configContext = getContextProvider().getContext(
				IConfigurationContext.class);
		IBaseDirectoryContext baseDirectoryContext = getContextProvider().getContext(
				IBaseDirectoryContext.class);
		return new File(baseDirectoryContext.getBaseDirectory(), configContext.get(CommonMainFootPrintPathKeys.MAIN_DIRECTORY_NAME));
	}
}
