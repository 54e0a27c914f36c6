/*
 * Prepares a build directory under the base directory and, when a cached zip archive exists in the
 * configuration folder, unpacks that archive into it. The target comes from
 * OneInstallBuildKeys.TARGET_DIRECTORY and is resolved against the IBaseDirectoryContext base
 * directory. Each entry name is normalised through an IPath. File entries are then copied from the
 * stream and directory entries are created, both with the entry's time. A missing archive is not
 * an error: the step still completes with just the directory.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.ZipEntryService;
import com.privavik.pulse.installer.server.delivery.privatelabel.processor.OneInstallBuildKeys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

@ContextConsumer({IBaseDirectoryContext.class, IConfigurationContext.class})
@ConfigurationConsumer(OneInstallBuildKeys.class)
public class SetupOneinstallBuildDirectoryProcessor extends ServerConfigurationProcessor {

    // Reassigned on each run and used only within runWithErrorHandling.
    private File oneInstallBuildDirectory;

    public SetupOneinstallBuildDirectoryProcessor(){
    	
    }

	// Returns false and leaves the error context untouched.
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		File baseDir = getContextProvider().getContext(
                IBaseDirectoryContext.class ).getBaseDirectory();
        IConfigurationContext configuration = getContextProvider().getContext( 
                IConfigurationContext.class );

        final String targetDirectory = configuration.get( OneInstallBuildKeys.TARGET_DIRECTORY );
        
	    File cacheDataFile = getConfigurationFile( "cache_20110506.zip" );
	    oneInstallBuildDirectory = new File( baseDir, targetDirectory );
	    // Created together with any missing parents when absent. An existing directory is reused,
	    // and its contents are kept and may be overwritten by the archive.
	    if(!oneInstallBuildDirectory.exists())
	    	oneInstallBuildDirectory.mkdirs();
	    
	    // Without the archive, the step ends here with only the empty directory created.
	    if(cacheDataFile.exists()) {
	    	ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(cacheDataFile)));
	        try {
	        	ZipEntry entry;
	        	while ( ( entry = zis.getNextEntry() ) != null ) {
	        	    if ( !entry.isDirectory() ) {
	        	    	// The stream is positioned at this entry, so copyFileEntry reads just the
	        	    	// entry's bytes from zis. The continue skips the directory handling below.
	        	    	ZipEntryService.copyFileEntry( getEntryName(entry), entry.getTime(), 
	        	    			oneInstallBuildDirectory, zis );
	        	        continue;
	        	    }
	        	    
	        	    ZipEntryService.copyDirectoryEntry( getEntryName( entry ), entry.getTime(), oneInstallBuildDirectory );
	        	}
	        } finally {
	        	// Closing in finally releases the archive file even when a copy throws. The
	        	// exception still propagates to the fatal error handling.
	        	zis.close();
	        }
	    }
	    return SequenceResult.createNext();
	}
	
	// Parses the zip entry name as an IPath and returns its portable, slash-separated form. For
	// example, a/b/c.txt stays a/b/c.txt.
	private String getEntryName(ZipEntry entry) {
	    String entryName = entry.getName();
	    IPath relativePath = new Path(entryName);
	    entryName = relativePath.toPortableString();
	    return entryName;
	}
}
