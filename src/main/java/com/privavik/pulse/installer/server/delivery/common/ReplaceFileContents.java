/*
 * Replaces each map key with its value on every line of a file and rewrites the file in place; the
 * stream form copies its input to a temporary file, rewrites that and returns a stream over it.
 * Lines are decoded and encoded with the platform default charset, and each is ended with the
 * system line separator, including a last line that had none.
 */
package com.privavik.pulse.installer.server.delivery.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Replaces tokens in files.
 */
public class ReplaceFileContents {

    /**
     * @param file
     * @param map
     */
    public static void queryReplace( File file, Map<String,String> map ) throws IOException {
        byte[] lineSep = System.getProperty( "line.separator" ).getBytes();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        {
            BufferedReader input = new BufferedReader( new FileReader( file ) );
            try {
                String l = "";
                while( ( l = input.readLine() ) != null ) {
                    // Keys are applied in the map's iteration order to the already-replaced line,
                    // so a value can itself be replaced by a later key; with "a"→"b" then "b"→"c",
                    // an "a" ends as "c".
                    for( String k : map.keySet() ) {
                        if( l.indexOf( k ) >= 0 ) {
                            // Key and value are taken literally, so '$' or '\' in either is kept.
                            l = l.replace(k, map.get( k ) );
                        }
                    }
                    output.write( l.getBytes() );
                    output.write( lineSep );
                }
            } finally {
                input.close();
            }
        }

        // Opening the output truncates the file, so this comes only after the whole text has been
        // read into the buffer above.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write( output.toByteArray() );
        } finally {
            out.close();
        }
    }


    public static InputStream queryReplace( InputStream contents, Map<String,String> map ) throws IOException {
        File tempFile = File.createTempFile( "replace", "tempFile" );
        tempFile.deleteOnExit();
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            byte[] temp = new byte[ 6*1024 ];
            int len;
            while( (len=contents.read( temp )) != -1 ) {
                out.write( temp,0,len );
            }
        } finally {
            out.close();
        }

        queryReplace( tempFile, map );
        return new FileInputStream( tempFile );
    }

}
