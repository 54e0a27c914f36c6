/*
 * Gives LoadZippedSiteProcessor the installers site settings, all read through
 * LoadInstallersSiteKeys: the file-name key, the parent directory name that prefixes each unzipped
 * entry, and the site title and description, which come from IConfigurationContext.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

@ConfigurationConsumer({LoadInstallersSiteKeys.class})
public class LoadInstallersSiteProcessor extends LoadZippedSiteProcessor {

	@Override
	protected TextKey getSiteFileNameKey() {
		return LoadInstallersSiteKeys.FILE_NAME;
	}

	@Override 
	protected String getSiteParentDirectoryName() {
		// Every zip entry path is placed under this directory name inside the destination.
		return 	getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadInstallersSiteKeys.DIRECTORY_NAME);
	}

	@Override protected String getSiteDescription() {
		return getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadInstallersSiteKeys.FILE_DESCRIPTION);
	}

	@Override protected String getSiteTitle() {
		return getContextProvider()
				.getContext(IConfigurationContext.class)
				.get(LoadInstallersSiteKeys.FILE_TITLE);
	}
}
