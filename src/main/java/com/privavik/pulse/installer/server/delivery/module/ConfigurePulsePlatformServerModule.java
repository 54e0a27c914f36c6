/*
 * Reuses the inherited server configuration module unchanged, except that its page is built with
 * false passed to the constructor.
 */
package com.privavik.pulse.installer.server.delivery.module;

public class ConfigurePulsePlatformServerModule extends ConfigurePulseServerModule {

    @Override
    public ConfigurePulseServerPage getConfigurationPage() {
        return new ConfigurePulseServerPage(false);
    }

}
