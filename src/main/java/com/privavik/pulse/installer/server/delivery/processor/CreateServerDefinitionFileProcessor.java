/*
 * Writes two server definition files with the same three properties: a localhost URL built from
 * the configured port, a fixed user, and a password. The main file gets the setup password from
 * the settings context, while the initial file gets a fixed literal. describeError returns false
 * for every failure.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer(IPulseServerSettingsContext.class)
public class CreateServerDefinitionFileProcessor extends ServerConfigurationProcessor
{
	@Override
	protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
	{
		return false;
	}

	
	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
	{
		File serverFile = getServerDefinitionFile( );
		IPulseServerSettingsContext context = getContextProvider( ).getContext( IPulseServerSettingsContext.class );
		String defaultPassword = context.getSetupPassword( );
		writeToFile( serverFile, context, defaultPassword );
		File initialServerDefinitionFile = getInitialServerDefinitionFile( );
		writeToFile( initialServerDefinitionFile, context, "changeme" );

		return SequenceResult.createNext( );
	}
	
	private void writeToFile( File serverFile, IPulseServerSettingsContext context, String password ) throws FileNotFoundException
	{
		PrintStream fileOut = null;
		try
		{
			fileOut = new PrintStream( new BufferedOutputStream( new FileOutputStream( serverFile ) ) );
			fileOut.println( "server.url=http://localhost:" + context.getPort( ) + "/" );
			fileOut.println( "server.user=_setup_" );
			fileOut.println( "server.password=" + password );
		}
		finally
		{
			// Closing the PrintStream flushes the BufferedOutputStream; without it the lines could
			// stay in the buffer and never reach the file.
			if( fileOut != null )
			{
				fileOut.close( );
			}
		}
	}
}
