/*
 * Unpacks a gzip-compressed tar archive of the client site into a target directory. The base
 * update-site processor supplies the archive and the target. Each entry has its leading path
 * segment removed. Regular files are copied with their stream contents and timestamp, directories
 * are created with their timestamp, and every other entry type is logged and skipped. The
 * archive's file name, title and description come from the client-site configuration keys.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.core.helpers.TarEntry;
import org.eclipse.equinox.internal.p2.core.helpers.TarInputStream;

@ConfigurationConsumer(LoadClientSiteKeys.class)
public class LoadClientSiteProcessor extends AbstractUpdateSiteProcessor {

    @Override
    protected TextKey getSiteFileNameKey() {
        return LoadClientSiteKeys.TGZ_NAME;
    }

    @Override
    protected void processSiteCopy(final File file, final File toDir) throws Exception {
        final FileInputStream in = new FileInputStream(file);
        final TarInputStream tis;
        try {
            // The GZIP constructor reads the header immediately, so a file that is not
            // gzip-compressed fails here, before the tar stream exists.
            tis = new TarInputStream(new GZIPInputStream(new BufferedInputStream(in)));
        } catch (IOException e) {
            // not a gzip file: the file is closed here, as the finally below is not reached
            in.close();
            throw e;
        }

        try {
            TarEntry tarEntry;

            // The tar stream is positioned at the current entry, so copyFileEntry reads exactly
            // that entry's bytes from tis before the next getNextEntry call.
            while ((tarEntry = tis.getNextEntry()) != null) {
                // check the file type when copying
                switch (tarEntry.getFileType()) {
                    // '0', regular file
                    case TarEntry.FILE:
                        copyFileEntry(getEntryName( tarEntry ), tarEntry.getTime(), toDir, tis);
                        break;

                    // '5', directory
                    case TarEntry.DIRECTORY:
                        copyDirectoryEntry(getEntryName( tarEntry ), tarEntry.getTime(), toDir);
                        break;

                    default:
                        // Unsupported entries, such as links, are only logged, so the unpacking
                        // still succeeds without them.
                        InstallLog.io().warning("File ["+getEntryName( tarEntry )+"] has an unsupported type ["+tarEntry.getFileType()+"] in file ["+file.getAbsolutePath()+"]");
                }
            }
        } finally {
            tis.close();
        }
    }

    private String getEntryName( final TarEntry entry ) {
        final String entryName = entry.getName();
        IPath path = new Path( entryName );
        // Drops the archive's top-level folder, so "site/plugins/a.jar" becomes "plugins/a.jar".
        // An entry consisting only of that folder becomes an empty path.
        path = path.removeFirstSegments( 1 );

        return path.toPortableString();
    }

    @Override
    protected boolean createWebContentDir() {
        // Tells the base class to create the web content directory before copying.
        return true;
    }

    @Override
    protected String getSiteDescription() {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadClientSiteKeys.FILE_DESCRIPTION);
    }

    @Override
    protected String getSiteTitle() {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadClientSiteKeys.FILE_TITLE);
    }
}
