/*
 * Writes an HTML table of contents that links each content file, grouped into installer, update
 * site and configuration sections. generate sorts the map's values by type into sorted sets. It
 * then emits the page through the base class in the order open, header, table, footer, close, with
 * one heading per section and one row per file.
 */
package com.privavik.pulse.installer.server.delivery.common;

import com.privavik.pulse.installer.server.delivery.context.HtmlContentFile;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * HTML generator for a table of contents
 */
public class TOCHTMLGenerator extends AbstractHTMLGenerator {

    private final Map<URL, HtmlContentFile> fileList;
    private final String configurationFilesTitle;
    private final String installerFilesTitle;
    private final String updateSitesFilesTitle;
    private final String title;

    public TOCHTMLGenerator( File outputFile, String title, String configurationFilesTitle,
            String installerFilesTitle, String updateSitesFilesTitle,
            Map<URL, HtmlContentFile> fileList ) throws Exception {
        super( outputFile );
        this.title = title;
        this.configurationFilesTitle = configurationFilesTitle;
        this.installerFilesTitle = installerFilesTitle;
        this.updateSitesFilesTitle = updateSitesFilesTitle;
        this.fileList = fileList;
    }


    /**
     * Generate the HTML
     */
    @Override
    public void generate() throws Exception {
        // TreeSets order each group by HtmlContentFile's own ordering and keep only one of any
        // files that compare as equal.
        Set<HtmlContentFile> installerFiles = new TreeSet<HtmlContentFile>();
        Set<HtmlContentFile> configurationFiles = new TreeSet<HtmlContentFile>();
        Set<HtmlContentFile> updateSitesFiles = new TreeSet<HtmlContentFile>();
        for( URL url : fileList.keySet() ) {
            HtmlContentFile content = fileList.get( url );
            // With no default case, a type other than these three is left out of the page.
            switch( content.getType() ) {
            case CONFIGURATION :
                configurationFiles.add( content );
                break;
            case INSTALLER :
                installerFiles.add( content );
                break;
            case UPDATE_SITE :
                updateSitesFiles.add( content );
                break;
            }
        }

        open();
        header( title );

        startTable();
        // Sections always appear in this order whatever order the map gives, and an empty group
        // still gets its heading.
        addFiles( installerFilesTitle, installerFiles );
        addFiles( updateSitesFilesTitle, updateSitesFiles );
        addFiles( configurationFilesTitle, configurationFiles );
        endTable();

        footer();
        close();
    }


    /**
     * Add files
     *
     * @param name
     * @param fileList
     */
    private void addFiles( String name, Set<HtmlContentFile> fileList ) {
        addTableHeading( "files", name, 3 );
        for( HtmlContentFile file : fileList ) {
            startDataRow();
            // Each row holds the file title linked to its URL's external form, then its
            // description.
            addLinkCell( file.getTitle(), file.getUrl().toExternalForm() );
            addTextCell( file.getDescription(), Alignment.LEFT, true );
            stopDataRow();
        }
    }
}
