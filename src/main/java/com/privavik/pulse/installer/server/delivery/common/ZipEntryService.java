/*
 * Writes zip entries below a target directory, creating parent folders and setting the
 * modification time of each written file or directory. Both public methods go through
 * resolveEntry, which compares canonical paths and refuses any entry name that would land outside
 * the target directory.
 */
package com.privavik.pulse.installer.server.delivery.common;

import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A service for extracting Zip file entries to the local storage
 */
public class ZipEntryService {

    /**
     * Extract a single file from a Zip and set its time to the specified value
     *
     * @param filename
     * @param time
     * @param parentDirectory
     * @param input
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void copyFileEntry( String filename, long time, File parentDirectory, InputStream input ) throws IOException, FileNotFoundException {
        try {
            File outputFile = resolveEntry( parentDirectory, filename );
            File dir = outputFile.getParentFile();
            // mkdirs can fail without throwing, so existence is checked again below.
            if( !dir.exists() ) {
                dir.mkdirs();
            }
            if( !dir.exists() ) {
                throw new IOException( "Could not create directory [" + dir.getAbsolutePath() + "]" );
            }
            OutputStream output = new BufferedOutputStream( new FileOutputStream( outputFile ) );
            try {
                StreamServices.copy( input, output );
            } finally {
                output.close();
            }
            outputFile.setLastModified( time );
        } catch( IOException e ) {
            // Any IOException here, including one from resolveEntry, is rethrown with the entry
            // name and the original as its cause.
            IOException exception = new IOException( "Could not extract file [" + filename + "]" );
            exception.initCause( e );
            throw exception;
        }
    }

    public static void copyDirectoryEntry( String filename, long time, File parentDirectory ) throws IOException {
        File directory = resolveEntry( parentDirectory, filename );
        directory.mkdirs();
        // isDirectory rather than exists, so a plain file already at this path is an error.
        if( !directory.isDirectory() ) {
            throw new IOException( "Could not create directory [" + directory.getAbsolutePath() + "]" );
        }
        directory.setLastModified( time );
    }

    private static File resolveEntry( File parentDirectory, String filename ) throws IOException {
        File entry = new File( parentDirectory, filename );
        // A null parent means the current working directory.
        File base = ( parentDirectory != null ? parentDirectory : new File( "" ) ).getCanonicalFile();
        File target = entry.getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator keeps a sibling such as /data/outx from passing as inside
        // /data/out; entry "../x" with parent /data/out canonicalizes to /data/x and is refused.
        if( !basePath.endsWith( File.separator ) ) {
            basePath += File.separator;
        }
        if( !target.equals( base ) && !target.getPath().startsWith( basePath ) ) {
            throw new IOException( "Entry [" + filename + "] is outside of the target directory [" + base.getPath() + "]" );
        }
        // The path is returned as built, not canonicalized; the canonical form is used only for
        // the check.
        return entry;
    }
}
