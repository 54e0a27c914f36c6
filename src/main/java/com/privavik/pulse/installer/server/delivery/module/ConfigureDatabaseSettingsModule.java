/*
 * Decides whether the database settings page is needed, based on the engine choice stored earlier
 * in IDatabaseEngineOptionContext. For the bundled engine it shows nothing and records DERBY as
 * the database type in IDatabaseConnectionSettingsContext. For any other engine it shows
 * ConfigureDatabaseSettingsPage and returns whatever result that page finishes with.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.ILocalHostnameContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonJDBCUrlKeys;

/**
 * The annotations declare which contexts this module reads, the connection settings context it
 * provides, an optional local host name context, the GUI container, and the key sets its page
 * reads.
 */
@ContextConsumer ({IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class, IUnexpectedErrorContext.class, IDatabaseEngineOptionContext.class})
@ContextProvider (IDatabaseConnectionSettingsContext.class)
@ContextOptionalConsumer (ILocalHostnameContext.class)
@ContainerConsumer (IGUIContainer.class)
@ConfigurationConsumer ({ConfigureDatabaseSettingsKeys.class, CommonServerVerificationKeys.class, CommonJDBCUrlKeys.class})
public class ConfigureDatabaseSettingsModule extends Module {

    @Override
    public SequenceResult run(RunDirection runDirection) {
        IDatabaseEngineOptionContext engineOptionCtx = getContextProvider()
                .getContext(IDatabaseEngineOptionContext.class);
        if (engineOptionCtx.getEngineOption() == DatabaseEngine.BUNDLED) {
            // When the user steps back into a bundled setup, the module passes the move straight
            // on, so this invisible step is skipped in both directions.
            if (runDirection == RunDirection.BACKWARD) {
                return SequenceResult.createBack();
            }
            IDatabaseConnectionSettingsContext dbSettingsCtx = getContextProvider()
                    .getContext(IDatabaseConnectionSettingsContext.class);
            // The bundled engine needs no user input, so DERBY is recorded directly and the
            // sequence moves on.
            dbSettingsCtx.setDatabaseType(DatabaseType.DERBY);
            return SequenceResult.createNext();
        } else {
            IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
            container.showPage(new ConfigureDatabaseSettingsPage());
            // waitForModule blocks until the page ends the step, and its result becomes this
            // module's result.
            return container.waitForModule();
        }
    }

}
