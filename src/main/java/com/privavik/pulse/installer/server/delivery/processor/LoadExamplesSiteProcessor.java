/*
 * Supplies the examples site's settings to LoadZippedSiteProcessor. The directory, title and
 * description hooks read their values from the configuration context under LoadExamplesSiteKeys
 * keys. The file-name hook returns the key itself rather than its value.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

@ConfigurationConsumer( LoadExamplesSiteKeys.class )
public class LoadExamplesSiteProcessor extends LoadZippedSiteProcessor
{

    @Override
    protected TextKey getSiteFileNameKey()
    {
        // Returns the key, not a resolved value, so the lookup is left to the caller.
        return LoadExamplesSiteKeys.FILE_NAME;
    }

    @Override
    protected String getSiteParentDirectoryName()
    {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadExamplesSiteKeys.DIRECTORY_NAME);
    }

    @Override
    protected String getSiteDescription()
    {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadExamplesSiteKeys.FILE_DESCRIPTION);
    }

    @Override
    protected String getSiteTitle()
    {
        return getContextProvider().getContext(IConfigurationContext.class).get(LoadExamplesSiteKeys.FILE_TITLE);
    }

}
