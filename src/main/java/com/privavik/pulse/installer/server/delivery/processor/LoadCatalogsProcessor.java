/*
 * Imports two catalog files into the server by running the CLI once per catalog, first the public
 * one and then the private one, each under its own realm. Before each import, the catalog file is
 * rewritten in place in two passes. The first pass points the live update-site URL at the Pulse
 * server's host and port. The second pass replaces the remaining private-label host with the web
 * server's content location. The catalog file names are read into fields by runWithErrorHandling,
 * and the title, description and file-list overrides then use those fields to tell the two files
 * apart.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.common.ReplaceFileContents;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IWebServerSettingsContext;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/*
 * Imports the public and private catalogs through the CLI after replacing the
 * private label host and live update site references in the catalog files.
 */
@ContextConsumer({IPulseServerSettingsContext.class, IWebServerSettingsContext.class})
@ConfigurationConsumer({LoadCatalogKeys.class, ConfigureWebServerSettingsKeys.class})
public class LoadCatalogsProcessor extends RunCLIProcessor {
    // The key for the second rewrite pass. Because it is also a substring of the live update-site
    // URL, replaceLiveContent must run before that pass.
    private final String PRIVATE_LABEL_REPLACEMENT = "www.privatelabel.poweredbypulse.com";
    private final String PRIVATE_LABEL_LIVE_UPDATESITE_REPLACEMENT = "http://www.privatelabel.poweredbypulse.com/pulse/download/live";
    // Both fields are null until runWithErrorHandling runs, so the override methods below depend
    // on that call having happened first.
    private String publicCatalog;
    private String privateCatalog;

    @Override
    public int getTotalWork() {
        // A fixed work total reported to the installer, independent of how many catalogs are
        // loaded.
        return 1200;
    }

    protected SequenceResult runWithErrorHandling(final IProgressMonitor monitor) throws Exception {
        // Splits the monitor into two equal units, and each loadCatalog call consumes one.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
        publicCatalog = getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.SIMPLE_PUBLIC_CATALOG_FILE_NAME);
        privateCatalog = getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.SIMPLE_PRIVATE_CATALOG_FILE_NAME);

        // The public catalog is imported before the private one. A CLIExecutionException from the
        // first call propagates and prevents the second import.
        loadCatalog(subMonitor.newChild(1), publicCatalog, "personalized_pulse_public");
        loadCatalog(subMonitor.newChild(1), privateCatalog, "personalized_pulse_admin");

        return SequenceResult.createNext();
    }

    private void loadCatalog(final IProgressMonitor monitor, final String catalogName, final String realm)
            throws IOException, CLIExecutionException {
        File catalogFile = getConfigurationFile(catalogName);
        File serverDefinitionFile = getServerDefinitionFile();
        File imagesFolder = getConfigurationFile("images");
        IPulseServerSettingsContext pulseServerSettingsContext =
                getContextProvider().getContext(IPulseServerSettingsContext.class);
        IWebServerSettingsContext webServerSettingsContext =
                getContextProvider().getContext(IWebServerSettingsContext.class);

        // This pass must come first. Otherwise the next replacement would rewrite the host inside
        // the live update-site URL to the web server content location, and the live URL would no
        // longer match its own replacement key.
        replaceLiveContent(catalogFile, pulseServerSettingsContext);
        Map<String, String> replacements = new HashMap<String, String>();

        // The port is left out of the content URL when the web server runs on port 80
        String serverName = webServerSettingsContext.getHostname();
        // intValue() unboxes the port, so a null port from the context throws here.
        if ( webServerSettingsContext.getPort().intValue() == 80 ) {
            replacements.put(PRIVATE_LABEL_REPLACEMENT, serverName + "/" + getContextProvider().getContext(IConfigurationContext.class).get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME));
        } else {
            replacements.put(PRIVATE_LABEL_REPLACEMENT, webServerSettingsContext.getUrlRoot().replaceAll("^http://|/$", "") + "/" + getContextProvider().getContext(IConfigurationContext.class).get(ConfigureWebServerSettingsKeys.CONTENT_ROOT_DIRECTORY_NAME));
        }

        // Rewrites the catalog file in place, so later runs see the already substituted host
        // rather than the private-label placeholder.
        ReplaceFileContents.queryReplace(catalogFile, replacements);

        File cliLocation = getCLIExecutable();
        List<String> parameterList = new ArrayList<String>();
        // Builds the argument vector: the CLI executable first, then the flags. The catalog file
        // and images folder are given as absolute paths, and the realm comes last.
        parameterList.add(cliLocation.getAbsolutePath());
        parameterList.add("--serverdef");
        parameterList.add(serverDefinitionFile.getAbsolutePath());
        parameterList.add("--catalog");
        parameterList.add("--import");
        parameterList.add("--source");
        parameterList.add(catalogFile.getAbsolutePath());
        parameterList.add("--images");
        parameterList.add(imagesFolder.getAbsolutePath());
        parameterList.add("--persist");
        parameterList.add("--realm");
        parameterList.add(realm);

        // The CLI runs with the executable's own folder as its working directory.
        executeCLI(parameterList,
                cliLocation.getParentFile(),
                getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.TIMEOUT).intValue(),
                monitor);
    }

    private void replaceLiveContent(final File file, final IPulseServerSettingsContext pulseServerSettingsContext) throws IOException {
        final String hostname = pulseServerSettingsContext.getHostname();
        final Integer port = pulseServerSettingsContext.getPort();
        String newUpdateSite = PRIVATE_LABEL_LIVE_UPDATESITE_REPLACEMENT.replaceAll(PRIVATE_LABEL_REPLACEMENT, hostname + ":" + port);
        Map<String, String> replacements = new HashMap<String, String>();
        replacements.put(PRIVATE_LABEL_LIVE_UPDATESITE_REPLACEMENT, newUpdateSite);
        ReplaceFileContents.queryReplace(file, replacements);
    }

    @Override
    protected TextKey getCLIErrorKey() {
        return LoadCatalogKeys.ERROR_DURING_CLI;
    }

    @Override
    protected String getOperationName() {
        return "Load catalogs";
    }

    @Override
    protected String getConfigurationDescription(final File file) {
        String description = "";

        // The private catalog is checked first, so if both configured names are equal, the private
        // description wins. Any other file gets an empty string.
        if(privateCatalog.equals(file.getName())) {
            description = getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.SIMPLE_PRIVATE_CATALOG_FILE_DESCRIPTION);
        } else if (publicCatalog.equals(file.getName())) {
            description = getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.SIMPLE_PUBLIC_CATALOG_FILE_DESCRIPTION);
        }

        return description;
    }

    @Override
    protected String getConfigurationFileTitle(final File file) {
        String title = "";

        // Uses the same matching rule as getConfigurationDescription, including the private-first
        // order and the empty result for unmatched files.
        if(privateCatalog.equals(file.getName())) {
            title = getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.SIMPLE_PRIVATE_CATALOG_FILE_TITLE);
        } else if (publicCatalog.equals(file.getName())) {
            title = getContextProvider().getContext(IConfigurationContext.class).get(LoadCatalogKeys.SIMPLE_PUBLIC_CATALOG_FILE_TITLE);
        }

        return title;
    }

    @Override
    protected File[] getConfigurationFiles() {
        // Lists the public catalog first, in the same order the catalogs are imported.
        return new File[] { getConfigurationFile(publicCatalog),
                getConfigurationFile(privateCatalog) };
    }

    @Override
    protected TextKey getDetailMessageKey() {
        return LoadCatalogKeys.PROGRESS_MESSAGE;
    }
}
