/*
 * Fills IWebServerSettingsContext with the web server settings: a webRoot folder in the profile
 * directory, created if missing, and the content directory inside it. It copies the host and port
 * from IPulseServerSettingsContext and sets an http URL root of /downloads on that host and port.
 * A URL that cannot be built is only logged, and the step returns createNext either way.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextProvider( IWebServerSettingsContext.class )
@ContextConsumer( {
		IConfigurationContext.class, IProfileInstallDirectoriesContext.class,
		IPulseServerSettingsContext.class } )
@ConfigurationConsumer( CommonWebServerSettingsKeys.class )
public class ConfigureWebSettings
		extends Processor
{

	@Override
	public SequenceResult run(
			IProgressMonitor monitor )
	{
		IProfileInstallDirectoriesContext installDirectoriesContext = getContextProvider().getContext(
				IProfileInstallDirectoriesContext.class );
		File rootDirectory = installDirectoriesContext.getProfileDirectory();
		File webRootDirecotry = new File(
				rootDirectory,
				"webRoot" );
		if ( !webRootDirecotry.exists() )
		{
			// mkdirs also creates any missing parent folders, including the profile directory
			// itself.
			webRootDirecotry.mkdirs();
		}

		IPulseServerSettingsContext serverSettings = getContextProvider().getContext(
				IPulseServerSettingsContext.class );
		IWebServerSettingsContext context = getContextProvider().getContext(
				IWebServerSettingsContext.class );

		context.setContentDirectory( getWebContentDirectory( webRootDirecotry ) );
		context.setHostname( serverSettings.getHostname() );
		context.setPort( serverSettings.getPort() );
		context.setWebRoot( webRootDirecotry );
		try
		{
			context.setUrlRoot( new URL(
					"http", //$NON-NLS-1$
					context.getHostname(),
					context.getPort().intValue(),
					"/downloads" ).toExternalForm() ); //$NON-NLS-1$
		}
		catch ( MalformedURLException e )
		{
			InstallLog.install().log(
					Level.WARNING,
					"Can not set the url root on context",	 //$NON-NLS-1$
					e );
		}

		return SequenceResult.createNext();
	}

	// Joins the configured content root directory name to the web root; the directory itself is
	// not created here.
	private File getWebContentDirectory(
			File webRootFile )
	{
		return new File(
				webRootFile,
				getContextProvider().getContext( IConfigurationContext.class ).get(
						ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME ) );
	}

}
