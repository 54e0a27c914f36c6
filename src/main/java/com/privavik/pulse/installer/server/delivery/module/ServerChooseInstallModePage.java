/*
 * Builds the install-mode wizard page and moves the user's choices between it and three shared
 * contexts. createBodyContents lays out two radio pairs: service versus end-user, and embedded
 * versus external database with a read-only combo of external types. It preselects each pair from
 * the install-options, engine-option and connection-settings contexts. goForward writes the
 * choices back into those contexts and returns NEXT, while goBackward returns BACK without storing
 * anything. The service option is disabled with an explanation when asServiceUnavailableReason
 * returns one.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * This wizard page prompts to select installation options with the database:
 * either embedded, or external.
 */
public class ServerChooseInstallModePage extends TitledContentPage {

    /**
     * Service-install radio; goForward stores true only when it is selected, and
     * createBodyContents disables it when a service install is unavailable.
     */
    private TransRadio asService;
    private TransRadio asEndUser;
    private TransRadio embedded;
    private TransRadio external;
    private ComboViewer dbType;

    public ServerChooseInstallModePage() {
        super(ServerChooseInstallModeKey.TITLE);
    }

    /**
     * Both navigation checks return true unconditionally, so the page never blocks a back or
     * forward move.
     */
    public boolean canGoBack() {
        return true;
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * Stores the page's choices, then returns NEXT. The service flag is true only when the service
     * radio is selected, so a disabled service radio always stores false. The database choice keys
     * off the embedded radio alone. If it is selected, the engine becomes BUNDLED; otherwise the
     * engine becomes INSTALLED and the type is the combo's first selected element.
     */
    public SequenceResult goForward() {
        IDatabaseEngineOptionContext engineOption =
                getContextProvider()
                        .getContext(IDatabaseEngineOptionContext.class);
        IDeliveryInstallOptionsContext options =
                getContextProvider().getContext(
                        IDeliveryInstallOptionsContext.class);
        IDatabaseConnectionSettingsContext connSettings =
                getContextProvider().getContext(
                        IDatabaseConnectionSettingsContext.class);
        if (asService.getSelection())
            options.setInstallAsService(true);
        else
            options.setInstallAsService(false);

        if (embedded.getSelection()) {
            engineOption.setEngineOption(DatabaseEngine.BUNDLED);
            // Embedded always overwrites the type with DERBY, so an external type picked earlier
            // is lost. Reopening the page then preselects MySQL, because DERBY reaches the default
            // branch of the switch in createBodyContents.
            connSettings.setDatabaseType(DatabaseType.DERBY);
        } else {

            engineOption.setEngineOption(DatabaseEngine.INSTALLED);
            ISelection selection = dbType.getSelection();
            // If the selection is not structured or empty, as for a stored type the combo does not
            // offer, the stored database type keeps its previous value.
            if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
                IStructuredSelection sel = (IStructuredSelection) selection;
                connSettings.setDatabaseType((DatabaseType) sel
                        .getFirstElement());
            }

        }
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    /**
     * Builds the body top to bottom: intro message, bold service heading with two indented radios,
     * bold database heading, the embedded radio, then a row with the external radio beside the
     * type combo. Each pair is preselected right after its radios and listeners exist.
     */
    protected void createBodyContents(Composite comp) {
        // The parent must already use a GridLayout, or this cast throws ClassCastException.
        GridLayout laContent = (GridLayout) comp.getLayout();
        laContent.verticalSpacing = 8;

        TransLabel l = getToolkit().createLocalizedMessageLabel(comp,
                ServerChooseInstallModeKey.MESSAGE);
        getToolkit().adjustForFullWidth(l);
        l = getToolkit().createLocalizedMessageLabel(comp,
                ServerChooseInstallModeKey.SERVICE_HEADING);
        getToolkit().adjustForFullWidth(l);
        ((GridData) l.getLayoutData()).verticalIndent = 6;
        getToolkit().makeBold(l);

        // Each option radio gets a horizontal indent of 16, matching the marginLeft of the
        // external row, so all four options line up under their headings.
        asService = getToolkit().createLocalizedRadio("asservice", comp,
                ServerChooseInstallModeKey.SERVICE_OPTION_AS_SERVICE);
        getToolkit().adjustForFullWidth(asService);
        ((GridData) asService.getLayoutData()).horizontalIndent = 16;

        asEndUser = getToolkit().createLocalizedRadio("asenduser", comp,
                ServerChooseInstallModeKey.SERVICE_OPTION_AS_ENDUSER);
        getToolkit().adjustForFullWidth(asEndUser);
        ((GridData) asEndUser.getLayoutData()).horizontalIndent = 16;

        addExclusiveListeners(asService, asEndUser);

        IDeliveryInstallOptionsContext options =
                getContextProvider()
                        .getContext(IDeliveryInstallOptionsContext.class);

        // A non-null reason overrides any stored preference: end-user is forced, the service radio
        // is disabled and its label becomes the reason text. Otherwise a null or false stored flag
        // selects end-user, and only a stored true selects service.
        String reason = asServiceUnavailableReason();
        if (reason != null) {
            asEndUser.setSelection(true);
            asService.setEnabled(false);
            asService.setText(reason);
        } else if (options.isInstallAsService() == null
                || !options.isInstallAsService())
            asEndUser.setSelection(true);
        else
            asService.setSelection(true);

        l = getToolkit().createLocalizedMessageLabel(comp,
                ServerChooseInstallModeKey.DATABASE_HEADING);
        getToolkit().adjustForFullWidth(l);
        ((GridData) l.getLayoutData()).verticalIndent = 6;
        getToolkit().makeBold(l);

        embedded = getToolkit().createLocalizedRadio("embedded", comp,
                ServerChooseInstallModeKey.DATABASE_OPTION_EMBEDDED);
        getToolkit().adjustForFullWidth(embedded);
        ((GridData) embedded.getLayoutData()).horizontalIndent = 16;

        // The external radio and combo share this two-column composite so they sit on one row.
        // Zero margins keep the row flush, marginLeft 16 indents it like the other options, and
        // marginBottom 4 adds space below it.
        Composite externalComposite =
                new TransComposite("external", getToolkit().getBranding(), comp);
        GridLayout laExternal = new GridLayout(2, false);
        laExternal.marginHeight = 0;
        laExternal.marginWidth = 0;
        laExternal.marginLeft = 16;
        laExternal.horizontalSpacing = 8;
        laExternal.marginBottom = 4;
        externalComposite.setLayout(laExternal);
        getToolkit().adjustForFullWidth(externalComposite);

        external =
                getToolkit().createLocalizedRadio("externaloption",
                        externalComposite,
                        ServerChooseInstallModeKey.DATABASE_OPTION_EXTERNAL);
        // Replaces the toolkit's layout data so the radio keeps its natural width in the first
        // column and leaves the rest of the row to the combo.
        external.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        dbType = new ComboViewer(new Combo(externalComposite, SWT.BORDER
                | SWT.READ_ONLY));
        dbType.setContentProvider(new DatabaseTypeContentProvider());
        dbType.setLabelProvider(new DataBaseTypeLabelProvider());
        // Only MySQL and Oracle are listed; the content provider hands this array straight to the
        // combo, and the label provider names each entry.
        dbType.setInput(new DatabaseType[] { DatabaseType.MYSQL,
                DatabaseType.ORACLE });

        // Embedded and external sit in different parent composites, and these listeners are what
        // keep them exclusive.
        addExclusiveListeners(embedded, external);

        IDatabaseEngineOptionContext engineOptionContext =
                getContextProvider().getContext(
                        IDatabaseEngineOptionContext.class);
        if (engineOptionContext.getEngineOption() == null
                || engineOptionContext.getEngineOption() == DatabaseEngine.BUNDLED) {
            embedded.setSelection(true);
        } else {
            external.setSelection(true);
        }

        IDatabaseConnectionSettingsContext connectionSettingsContext =
                getContextProvider().getContext(
                        IDatabaseConnectionSettingsContext.class);
        // A null stored type preselects Oracle, and a stored MySQL or Oracle is reselected as is.
        // POSTGRESQL is not in the combo's input, so selecting it matches no item. Any other type,
        // such as DERBY stored by an embedded choice, falls back to MySQL.
        if (connectionSettingsContext.getDatabaseType() == null) {
            dbType.setSelection(new StructuredSelection(DatabaseType.ORACLE));
        } else {
            switch (connectionSettingsContext.getDatabaseType()) {
            case MYSQL:
                dbType.setSelection(new StructuredSelection(DatabaseType.MYSQL));
                break;
            case ORACLE:
                dbType.setSelection(new StructuredSelection(DatabaseType.ORACLE));
                break;
            case POSTGRESQL:
                dbType.setSelection(new StructuredSelection(
                        DatabaseType.POSTGRESQL));
                break;
            default:
                dbType.setSelection(new StructuredSelection(DatabaseType.MYSQL));
                break;
            }
        }
    }

    /**
     * Returns null when a service install can be offered, otherwise the text that replaces the
     * service radio's label. Mac OS X is always refused and Windows Vista or later always passes.
     * On Linux and older Windows it creates and then deletes a timestamp-named file, in /etc or in
     * the ProgramFiles directory respectively.
     */
    private String asServiceUnavailableReason() {
        if ("macosx".equals(Platform.getOS()))
            return "as service: not available on Mac OS X";

        File test;

        if ("linux".equals(Platform.getOS())) {
            test = new File("/etc/.testperms" + System.currentTimeMillis());
        } else {
            if (OSServices.isWindowsVistaOrLater())
                return null;

            String progFiles = System.getenv("ProgramFiles");
            test =
                    new File(progFiles + "/.testperms"
                            + System.currentTimeMillis());
        }
        // Any exception from creating or deleting the probe file is reported as missing
        // administrative permissions.
        try {
            test.createNewFile();
            test.delete();
        } catch (Exception e) {
            return "as service: installer not running with administrative permissions";
        }
        return null;
    }

    /**
     * Makes two radios act as one group: selecting either clears the other. The listeners only
     * react to selection events, so callers still preselect one radio of each pair directly.
     */
    private void addExclusiveListeners(final TransRadio a, final TransRadio b) {
        a.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                b.setSelection(false);
            };
        });
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                a.setSelection(false);
            };
        });
    }

    /**
     * Treats the viewer input itself as the element array. The input must therefore be an Object
     * array, such as the DatabaseType array given to the combo, or the cast fails.
     */
    private static final class DatabaseTypeContentProvider implements
            IStructuredContentProvider {

        public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
        }

        public void dispose() {
        }

        public Object[] getElements(Object inputElement) {
            return (Object[]) inputElement;
        }

    }

    /**
     * Non-static so it can reach the page's context provider. Each supported type maps to its
     * localized title, read from the configuration context on every call. Any other element, or a
     * type without a case such as DERBY, gets an empty string.
     */
    private final class DataBaseTypeLabelProvider extends LabelProvider {

        public String getText(Object element) {
            if (element instanceof DatabaseType) {
                DatabaseType dbType = (DatabaseType) element;
                switch (dbType) {
                case MYSQL:
                    return getContextProvider()
                            .getContext(IConfigurationContext.class)
                            .get(ConfigureDatabaseSettingsKeys.MYSQL_TITLE);
                case ORACLE:
                    return getContextProvider()
                            .getContext(IConfigurationContext.class)
                            .get(ConfigureDatabaseSettingsKeys.ORACLE_TITLE);
                case POSTGRESQL:
                    return getContextProvider()
                            .getContext(IConfigurationContext.class)
                            .get(ConfigureDatabaseSettingsKeys.POSTGRES_TITLE);
                default:
                    break;

                }
            }
            return "";
        }

    }

}
