/*
 * Checks that files placed in the installer's web root can be fetched from the web server.
 * runWithErrorHandling reads the web root and URL root from IWebServerSettingsContext. It creates
 * an empty file in the web root, named after the current time in milliseconds, then requests that
 * file over HTTP under the URL root. If the file cannot be created, or the response is not 200,
 * one of the two nested exceptions is raised. Their messages are looked up from
 * IConfigurationContext, and describeError copies that text into the error context.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;

@ContextConsumer( {
		IConfigurationContext.class, IWebServerSettingsContext.class } )
@ConfigurationConsumer( {
		CheckServerAvailabilityKeys.class } )
public class CheckServerAvailabilityProcessor
		extends ProcessorWithFatalErrorHandling
{

	@Override
	protected boolean describeError(
			IStatus status,
			IUnexpectedErrorContext errorContext )
	{
		// The description is whatever getMessage returns; for the two nested exceptions this is a
		// configured message resolved at this point.
		errorContext.setSimpleErrorDescription( status.getException()
				.getMessage() );
		return true;
	}

	@Override
	protected SequenceResult runWithErrorHandling(
			IProgressMonitor monitor )
			throws Exception
	{
		// Four units of work: read the settings, create the test file, build the URL, then
		// connect.
		SubMonitor progress = SubMonitor.convert( monitor, 4 );

		File testFile = null;
		try
		{
			IWebServerSettingsContext context = getContextProvider().getContext(
					IWebServerSettingsContext.class );
			File webRootDirectory = context.getWebRoot();
			progress.worked( 1 );

			// try to create a test file
			String name = String.valueOf( System.currentTimeMillis() );
			testFile = new File( webRootDirectory, name );
			// A millisecond timestamp rarely clashes with an existing name, but any file that does
			// is removed so that createNewFile can report a fresh file.
			if ( testFile.exists() )
			{
				testFile.delete();
			}
			// A false result is reported as an invalid web root path; an IOException thrown by
			// createNewFile propagates unchanged.
			if ( !testFile.createNewFile() )
			{
				throw new InvalidWebRootPathException( getContextProvider() );
			}
			progress.worked( 1 );

			// try to access on the web server
			String rootUrl;
			if ( !context.getUrlRoot().endsWith( "/" ) )
			{
				rootUrl = context.getUrlRoot() + "/" + testFile.getName();
			}
			else
			{
				rootUrl = context.getUrlRoot() + testFile.getName();
			}
			// URIUtil.fromString parses the string into a URI and toURL converts it; a malformed
			// root throws and ends the step with an error.
			URL url = URIUtil.fromString( rootUrl ).toURL();
			progress.worked( 1 );

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			progress.worked( 1 );
			try
			{
				// Only 200 counts as success; any other code, such as 404 when the web root is not
				// the folder being served, raises WebServerConnectionException.
				if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK )
				{
					// all ok, nothing to do
				}
				else
				{
					throw new WebServerConnectionException( getContextProvider() );
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		finally
		{
			// testFile is null only when the step failed before the File object was built;
			// otherwise the file is deleted whether or not the check passed.
			if ( testFile != null )
			{
				testFile.delete();
			}
			progress.done();
		}

		return SequenceResult.createNext();
	}

	// Stores the provider so that getMessage reads INVALID_ROOT_PATH from the configuration when
	// it is called, not when the exception is built.
	private static class InvalidWebRootPathException
			extends Exception
	{

		private static final long serialVersionUID = 6314550195505387429L;
		private final IScopedContextProvider provider;

		public InvalidWebRootPathException(
				IScopedContextProvider provider )
		{
			this.provider = provider;
		}

		@Override
		public String getMessage()
		{
			return provider.getContext( IConfigurationContext.class ).get(
					CheckServerAvailabilityKeys.INVALID_ROOT_PATH );
		}

	}

	// Same pattern as InvalidWebRootPathException, but resolves ERROR_MESSAGE for a non-200
	// response.
	private static class WebServerConnectionException
			extends Exception
	{

		private static final long serialVersionUID = -1990863719442445250L;
		private final IScopedContextProvider provider;

		public WebServerConnectionException(
				IScopedContextProvider provider )
		{
			this.provider = provider;
		}

		@Override
		public String getMessage()
		{
			return provider.getContext( IConfigurationContext.class ).get(
					CheckServerAvailabilityKeys.ERROR_MESSAGE );
		}

	}

}
