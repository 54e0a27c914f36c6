/*
 * Builds the wizard page that collects database connection settings (type, host, port, optional
 * schema name, connection URL, user name and password) and writes them into the shared
 * connection-settings context when the user goes forward. createBodyContents lays out the widgets
 * and reads the pending connection-error and unexpected-error messages, clearing each so it shows
 * only once. It then calls initializeInputs to fill the fields from the context before any
 * listener is attached. While the custom-URL checkbox is unticked, listeners rebuild the read-only
 * URL from a per-type MessageFormat pattern whenever host, port, schema or type changes. validate
 * drives both isComplete and goForward and marks each invalid field with an error decoration.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngine;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseEngineOptionContext;
import com.privavik.pulse.installer.server.delivery.context.ILocalHostnameContext;
import com.privavik.pulse.installer.server.delivery.processor.CommonJDBCUrlKeys;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Only one of the type combo and the schema-name field is created: once createBodyContents has
 * run, typeViewer is non-null exactly when schemaNameText is null, and several methods branch on
 * which one exists.
 */
public class ConfigureDatabaseSettingsPage extends AbstractMessagePage {

    public ConfigureDatabaseSettingsPage() {
        super(ConfigureDatabaseSettingsKeys.TITLE,
                ConfigureDatabaseSettingsKeys.MESSAGE);
    }

    /**
     * Created only when the type is not yet stored or must be picked again; when it is null,
     * getDatabaseType falls back to the stored type.
     */
    private ComboViewer typeViewer;

    private Text hostnameText;

    private Text portText;

    private Text connectionURLText;

    /**
     * Unticked, the URL field stays read-only and generated; ticked, the listeners stop
     * overwriting the user's URL.
     */
    private TransCheckbox useCustomConnectionURLCheckbox;

    /**
     * Created only when the combo is not; when it is null, getSchemaName falls back to the default
     * schema name for the combo's type.
     */
    private Text schemaNameText;

    private Text userNameText;

    private Text passwordText;

    /**
     * There is one error decoration per validated field; setErrorDecorator shows or hides it on
     * every validation pass, and goForward disposes all five.
     */
    private ControlDecoration hostnameErrorDecorator;

    private ControlDecoration portErrorDecorator;

    private ControlDecoration connectionURLErrorDecorator;

    private ControlDecoration userNameErrorDecorator;

    private ControlDecoration passwordErrorDecorator;

    /**
     * Both listeners read this: true means the user owns the URL text and no automatic rebuild may
     * happen.
     */
    public boolean isURLConnectionEditingEnabled() {
        return useCustomConnectionURLCheckbox.getSelection();
    }

    /**
     * Reads the per-type default port from configuration and returns it as text for the port
     * field; any type outside the three cases, such as DERBY under the bundled engine, falls past
     * the switch and gets the MySQL default port.
     */
    public String getDefaultPort() {
        switch (getDatabaseType()) {
        case MYSQL:
            return Integer.toString(getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.MYSQL_DEFAULT_PORT));
        case ORACLE:
            return Integer.toString(getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ORACLE_DEFAULT_PORT));
        case POSTGRESQL:
            return Integer.toString(getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.POSTGRES_DEFAULT_PORT));
        }
        return Integer.toString(getContextProvider()
                .getContext(IConfigurationContext.class)
                .get(ConfigureDatabaseSettingsKeys.MYSQL_DEFAULT_PORT));
    }

    public String getDefaultConnectionURL() {

        String pattern;

        switch (getDatabaseType()) {
        case MYSQL:
            pattern = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.MYSQL_DEFAULT_URL_PATTERN);
            break;
        case ORACLE:
            pattern = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ORACLE_DEFAULT_URL_PATTERN);
            break;
        case POSTGRESQL:
            pattern = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.POSTGRES_DEFAULT_URL_PATTERN);
            break;
        // DERBY and any other unmatched type land here, so the bundled engine's URL is built from
        // the MySQL pattern.
        default:
            pattern = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.MYSQL_DEFAULT_URL_PATTERN);
        }

        // Placeholder {0} receives the host and {1} the port, both as trimmed field text; because
        // the port is a String, MessageFormat applies no digit grouping, which an int would get
        // (3306 would become 3,306 in an English locale).
        return MessageFormat.format(pattern, getHostname(), getPort());
    }

    public String getSchemaConnectionURL() {

        String pattern;

        switch (getDatabaseType()) {
        case MYSQL:
            pattern = getContextProvider().getContext(
                    IConfigurationContext.class).get(
                    ConfigureDatabaseSettingsKeys.MYSQL_SCHEMA_URL_PATTERN);
            break;
        case ORACLE:
            pattern = getContextProvider().getContext(
                    IConfigurationContext.class).get(
                    ConfigureDatabaseSettingsKeys.ORACLE_SCHEMA_URL_PATTERN);
            break;
        case POSTGRESQL:
            pattern = getContextProvider().getContext(
                    IConfigurationContext.class).get(
                    ConfigureDatabaseSettingsKeys.POSTGRES_SCHEMA_URL_PATTERN);
            break;
        default:
            pattern = getContextProvider().getContext(
                    IConfigurationContext.class).get(ConfigureDatabaseSettingsKeys.MYSQL_SCHEMA_URL_PATTERN);
        }

        // Same as getDefaultConnectionURL plus a third placeholder {2}; getSchemaName takes it
        // from the schema field, or from the combo type's default when that field was not created.
        return MessageFormat.format(pattern, getHostname(), getPort(),
                getSchemaName());
    }

    private String getHostname() {
        return hostnameText.getText().trim();
    }

    private String getPort() {
        return portText.getText().trim();
    }

    private String getConnectionURL() {
        return connectionURLText.getText().trim();
    }

    private String getUserName() {
        return userNameText.getText().trim();
    }

    /**
     * Unlike the other getters, the password is not trimmed, so surrounding spaces are kept and a
     * password of only spaces still counts as non-empty in validatePassword.
     */
    private String getPassword() {
        return passwordText.getText();
    }

    /**
     * When the combo exists it wins over the stored value, so an unsaved pick drives the defaults
     * and the URL; an empty selection yields null from getFirstElement.
     */
    private DatabaseType getDatabaseType() {
        if (typeViewer != null)
            return (DatabaseType) ((IStructuredSelection) typeViewer.getSelection())
                    .getFirstElement();
        else
            return getContextProvider()
                    .getContext(IDatabaseConnectionSettingsContext.class)
                    .getDatabaseType();
    }

    /**
     * Relies on the combo existing whenever the schema field does not.
     */
    private String getSchemaName() {
        if (schemaNameText == null)
            return getDefaultSchemaNameByType((DatabaseType) ((IStructuredSelection) typeViewer
                    .getSelection()).getFirstElement());
        else
            return schemaNameText.getText().trim();
    }

    /**
     * Looks up the configured default schema name for the type; any other type, including DERBY,
     * yields an empty string.
     */
    private String getDefaultSchemaNameByType(final DatabaseType type) {

        String result = "";

        switch (type) {

        case MYSQL:
            result = getContextProvider().getContext(
                    IConfigurationContext.class)
                    .get(CommonJDBCUrlKeys.JDBC_MYSQL_SCHEMA_NAME);
            break;
        case ORACLE:
            result = getContextProvider().getContext(
                    IConfigurationContext.class)
                    .get(CommonJDBCUrlKeys.JDBC_ORACLE_SCHEMA_NAME);
            break;
        case POSTGRESQL:
            result = getContextProvider().getContext(
                    IConfigurationContext.class)
                    .get(CommonJDBCUrlKeys.JDBC_POSTGRES_SCHEMA_NAME);
            break;
        default:
            result = "";
            break;
        }

        return result;
    }

    @Override
	public void createBodyContents(Composite parent) {
        super.createBodyContents(parent);

        TransComposite body = new TransComposite(
                "body", getContextProvider().getContext(IShellBrandingContext.class), parent);
        PageToolkit toolkit = getToolkit();
        toolkit.adjustForFullWidth(body);
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 3;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        body.setLayout(layout);

        // A type picked in this combo before a refused login keeps the combo, and with it the schema probe.
        IDatabaseConnectionSettingsContext settings = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
        // True only while an error is pending and no schema name is stored; goForward saves a
        // schema name only when the schema field existed, which never happens alongside the combo,
        // so this flag recognises the combo layout of the previous attempt.
        boolean typePickedHere = settings.getHasConnectionError() && settings.getSchemaName() == null;
        // --- #0: Connection error
        if (getContextProvider()
                .getContext(IDatabaseConnectionSettingsContext.class)
                .getHasConnectionError()) {
            String connectionErrorMessage = getContextProvider()
                    .getContext(IDatabaseConnectionSettingsContext.class)
                    .getConnectionErrorMessage();

            // Added to parent, not body, so it is a sibling of the form grid rather than one of
            // its rows.
            TransNotification notification = new TransNotification(
                    "notification", getContextProvider().getContext(IShellBrandingContext.class), parent); //$NON-NLS-1$
            // The stored error text is inserted into the configured message pattern as argument
            // {0}.
            notification
                    .show(getContextProvider().getContext(
                            IImagesContext.class)
                            .get(ConfigureDatabaseSettingsKeys.CONNECTION_ERROR_IMAGE),
                            MessageFormat
                                    .format(
                                            getContextProvider()
                                                    .getContext(
                                                            IConfigurationContext.class)
                                                    .get(ConfigureDatabaseSettingsKeys.CONNECTION_ERROR_MESSAGE),
                                            connectionErrorMessage), null,
                            null, null);
            GridData data = new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1);
            data.verticalIndent = 8;
            notification.setLayoutData(data);
            getToolkit().adjustForFullWidth(notification);

            // Clearing the flag makes the notice appear once; typePickedHere was captured above
            // because after this reset the pending error can no longer be read.
            getContextProvider()
                    .getContext(IDatabaseConnectionSettingsContext.class)
                    .setHasConnectionError(false);
        }

        // --- #1: database type combo

        if (getContextProvider()
                .getContext(IDatabaseConnectionSettingsContext.class)
                .getDatabaseType() == null || typePickedHere) {
            // The combo appears when no type is stored yet or when retrying from the combo layout;
            // otherwise the stored type stands and the schema field is offered instead.
            TransLabel typeLabel = toolkit.createLocalizedMessageLabel(body,
                    ConfigureDatabaseSettingsKeys.DATABASE_TYPE);
            typeLabel.setLayoutData(createLabelGridData());

            typeViewer = new ComboViewer(body, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
            typeViewer.getControl().setLayoutData(createInputFieldGridData());
            typeViewer.setContentProvider(new ArrayContentProvider());
            typeViewer.setLabelProvider(new DatabaseTypeLabelProvider());
            // ViewerSorter orders entries by their label text, so the displayed order follows the
            // configured titles, not the array order below.
            typeViewer.setSorter(new ViewerSorter());
            // DERBY is not offered here; initializeInputs adds it only for the bundled engine.
            typeViewer.setInput(new DatabaseType[] { DatabaseType.MYSQL,
                    DatabaseType.ORACLE, DatabaseType.POSTGRESQL });
            toolkit.adaptFont(typeViewer.getControl());

        }

        // --- #2: host name

        TransLabel hostnameLabel = toolkit.createLocalizedMessageLabel(body,
                ConfigureDatabaseSettingsKeys.HOSTNAME_LABEL);
        hostnameLabel.setLayoutData(createLabelGridData());
        // A nested three-column row holds the host field, the port label and the port field in one
        // grid cell; zero margins keep it aligned with the other rows of body.
        TransComposite serverComposite = new TransComposite(
                "server", getContextProvider().getContext(IShellBrandingContext.class), body);
        GridLayout serverLayout = new GridLayout(3, false);
        serverLayout.marginHeight = 0;
        serverLayout.marginWidth = 0;
        serverComposite.setLayout(serverLayout);
        GridData hGD = createInputFieldGridData();
        // Zero indent here because the host field inside already carries the 6-pixel input indent
        // from createInputFieldGridData.
        hGD.horizontalIndent = 0;
        serverComposite.setLayoutData(hGD);

        hostnameText = new Text(serverComposite, SWT.SINGLE | SWT.BORDER);
        hostnameText.setLayoutData(createInputFieldGridData());
        toolkit.adaptFont(hostnameText);
        hostnameErrorDecorator = new ControlDecoration(hostnameText,
                SWT.TOP | SWT.LEAD);

        // --- port
        TransLabel portLabel = toolkit.createLocalizedMessageLabel(serverComposite,
                ConfigureDatabaseSettingsKeys.PORT_LABEL);
        portLabel.setLayoutData(createLabelGridData());
        portText = new Text(serverComposite, SWT.SINGLE | SWT.BORDER);
        // validatePort still parses and range-checks the value, so a number outside 1..65535 is
        // rejected at validation whatever typing this listener allows.
        portText.addVerifyListener(new NaturalNumberVerifier());
        toolkit.adaptFont(portText);
        portErrorDecorator = new ControlDecoration(portText, SWT.TOP
                | SWT.LEAD);

        // --- #2.1: schema name

        if (typeViewer == null) {
            // Shown only without the combo, meaning the type was already chosen on an earlier
            // visit; the single field spans all three columns of its composite, with the same
            // indent and width hint as the other inputs.
            TransLabel schemaNameLabel = toolkit
                    .createLocalizedMessageLabel(
                            body,
                            ConfigureDatabaseSettingsKeys.SCHEMA_NAME_LABEL);
            schemaNameLabel.setLayoutData(createLabelGridData());
            TransComposite schemaComposite = new TransComposite(
                    "schema", getContextProvider().getContext(IShellBrandingContext.class), body);
            GridLayout schemaLayout = new GridLayout(3, false);
            schemaLayout.marginHeight = 0;
            schemaLayout.marginWidth = 0;
            schemaComposite.setLayout(schemaLayout);
            GridData sGD = createInputFieldGridData();
            sGD.horizontalIndent = 0;
            schemaComposite.setLayoutData(sGD);

            schemaNameText = new Text(schemaComposite, SWT.SINGLE | SWT.BORDER);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 3,
                    1);
            data.horizontalIndent = 6;
            data.verticalIndent = 2;
            data.widthHint = 200;
            schemaNameText.setLayoutData(data);
        }

        // --- #3: use custom connection URL
        useCustomConnectionURLCheckbox = toolkit
                .createLocalizedCheckbox(
                        "usecustom",
                        body,
                        ConfigureDatabaseSettingsKeys.USE_CUSTOM_CONNECTION_URL_LABEL);
        useCustomConnectionURLCheckbox.setLayoutData(new GridData(SWT.LEFT,
                SWT.CENTER, true, false, 2, 1));
        // Toggling the box switches the URL field between generated and user-edited; see
        // InputEnablingListner.
        useCustomConnectionURLCheckbox
                .addSelectionListener(new InputEnablingListner());

        // --- #4: connection URL, editable only with a custom connection URL
        TransLabel connectionURLLabel = toolkit
                .createLocalizedMessageLabel(
                        body,
                        ConfigureDatabaseSettingsKeys.CONNECTION_URL_LABEL);
        hGD = createLabelGridData();
        // The extra indent places the URL row visually under the checkbox it depends on.
        hGD.horizontalIndent = 18;
        connectionURLLabel.setLayoutData(hGD);
        connectionURLText = new Text(body, SWT.SINGLE | SWT.BORDER);
        // Read-only until the box is ticked, because its text is generated and any edit would be
        // overwritten by the next host or port change.
        connectionURLText.setEditable(false);
        connectionURLText.setLayoutData(createInputFieldGridData());
        connectionURLErrorDecorator = new ControlDecoration(connectionURLText,
                SWT.TOP | SWT.LEAD);

        // An empty label spanning both columns acts as a spacer row before the credentials.
        toolkit.createDirectLabel(body, "").setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                2, 1));

        // --- #5: user name

        TransLabel userNameLabel = toolkit.createLocalizedMessageLabel(body,
                ConfigureDatabaseSettingsKeys.USERNAME_LABEL);
        userNameLabel.setLayoutData(createLabelGridData());
        userNameText = new Text(body, SWT.SINGLE | SWT.BORDER);
        userNameText.setLayoutData(createInputFieldGridData());
        toolkit.adaptFont(userNameText);
        userNameErrorDecorator = new ControlDecoration(userNameText, SWT.TOP
                | SWT.LEAD);

        // --- #6: password
        TransLabel passwordLabel = toolkit.createLocalizedMessageLabel(body,
                ConfigureDatabaseSettingsKeys.PASSWORD_LABEL);
        passwordLabel.setLayoutData(createLabelGridData());
        passwordText = new Text(body, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(createInputFieldGridData());
        toolkit.adaptFont(passwordText);
        passwordErrorDecorator = new ControlDecoration(passwordText, SWT.TOP
                | SWT.LEAD);

        // --- #7: errors

        IUnexpectedErrorContext unexpectedErrorContext = getContextProvider()
                .getContext(IUnexpectedErrorContext.class);
        // The description is shown once and then cleared in the context, so a later rebuild of
        // this page does not repeat it.
        if (unexpectedErrorContext.getSimpleErrorDescription() != null) {
            TransComposite error = new TransComposite(
                    "errors", getContextProvider().getContext(IShellBrandingContext.class), body);
            error
                    .setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false,
                            2, 1));
            GridLayout errorLayout = new GridLayout(2, false);
            errorLayout.marginWidth = 0;
            error.setLayout(errorLayout);
            getToolkit().createLocalizedImageLabel(error,
                    CommonServerVerificationKeys.ERROR_IMAGE)
                    .setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
                            false));
            getToolkit().createDirectLabel(error,
                    unexpectedErrorContext.getSimpleErrorDescription())
                    .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            unexpectedErrorContext.setSimpleErrorDescription(null);
        }

        // Fields are filled before any modify or selection listener is attached, so loading a
        // stored custom URL or port does not trigger the rebuild that would overwrite it, nor a
        // button update per field.
        initializeInputs();
        // Every text field except the schema name refreshes the container's buttons when it
        // changes.
        UpdateButtonsModifyListener enablingListener = new UpdateButtonsModifyListener(
                getContainer());
        hostnameText.addModifyListener(enablingListener);
        portText.addModifyListener(enablingListener);
        connectionURLText.addModifyListener(enablingListener);
        userNameText.addModifyListener(enablingListener);
        passwordText.addModifyListener(enablingListener);

        hostnameText.setFocus();

        // One listener instance handles the combo's selection changes and the edits of host, port
        // and schema; the URL field itself is not watched, so the listener's own writes to it
        // never loop back.
        UpdateConnectionURLListener connUpdateListener = new UpdateConnectionURLListener();
        if (typeViewer != null)
            typeViewer.addSelectionChangedListener(connUpdateListener);
        hostnameText.addModifyListener(connUpdateListener);
        portText.addModifyListener(connUpdateListener);
        if (schemaNameText != null)
            schemaNameText.addModifyListener(connUpdateListener);

        GoForwardTraverseListener goForwardListener = new GoForwardTraverseListener(
                getContainer(), this);
        passwordText.addTraverseListener(goForwardListener);
    }

    /**
     * The port must be set before the URL is built, because getDefaultConnectionURL reads the port
     * field; in the reverse order the previous type's port would end up in the URL.
     */
    private void defaultPortAndURL() {
        portText.setText(getDefaultPort());
        connectionURLText.setText(getDefaultConnectionURL());
    }

    /**
     * Uses the same ordering as defaultPortAndURL, but builds the URL from the schema pattern.
     */
    private void schemaPortAndURL() {
        portText.setText(getDefaultPort());
        connectionURLText.setText(getSchemaConnectionURL());
    }

    /**
     * Clearing the box discards any hand-edited port and URL: the port returns to the type default
     * and the URL is rebuilt from the schema or default pattern, depending on which layout is
     * shown. Ticking it only unlocks the URL field and keeps its current text.
     */
    public class InputEnablingListner extends SelectionAdapter {

        @Override
		public void widgetSelected(SelectionEvent e) {
            boolean selection = useCustomConnectionURLCheckbox.getSelection();
            connectionURLText.setEditable(selection);

            if (!selection) {
                portText.setText(getDefaultPort());
                if (schemaNameText != null) {
                    connectionURLText.setText(getSchemaConnectionURL());
                } else {
                    connectionURLText.setText(getDefaultConnectionURL());
                }
            }

        }
    }

    /**
     * Keeps the generated URL in step with its inputs while custom editing is off.
     */
    public class UpdateConnectionURLListener implements
            ISelectionChangedListener, ModifyListener {

        /**
         * A type change resets both port and URL to the new type's defaults; an empty selection is
         * ignored, so no lookup runs without a type.
         */
        public void selectionChanged(SelectionChangedEvent event) {

            if (typeViewer != null) {
                ISelection selection = typeViewer.getSelection();

                if (selection == null || selection.isEmpty()) {
                    return;
                }

                if (isURLConnectionEditingEnabled()) {
                    return;
                }

                defaultPortAndURL();
            } else {
                if (isURLConnectionEditingEnabled()) {
                    return;
                }

                schemaPortAndURL();
            }
        }

        /**
         * Only the URL is rebuilt, not the port, because port edits also arrive here and resetting
         * the port would undo the user's typing; typing host db1 and port 5433, for instance,
         * fills the pattern with db1 and 5433.
         */
        public void modifyText(ModifyEvent e) {
            if (isURLConnectionEditingEnabled()) {
                return;
            }

            if (schemaNameText != null) {
                connectionURLText.setText(getSchemaConnectionURL());
            } else {
                connectionURLText.setText(getDefaultConnectionURL());
            }
        }
    }

    /**
     * Label cell: left-aligned and not grabbing space, with a 2-pixel top indent that matches
     * createInputFieldGridData so labels line up with their inputs.
     */
    private GridData createLabelGridData() {
        GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.verticalIndent = 2;
        return data;
    }

    /**
     * Resolves the type, then the schema name, then the default port and URL, and finally overlays
     * any stored host, port, URL and credentials, so values saved on an earlier visit win over
     * computed defaults.
     */
    private void initializeInputs() {
        IDatabaseEngineOptionContext engineContext = getContextProvider()
                .getContext(IDatabaseEngineOptionContext.class);
        IDatabaseConnectionSettingsContext connectionContext = getContextProvider()
                .getContext(IDatabaseConnectionSettingsContext.class);

        DatabaseType databaseType = connectionContext.getDatabaseType();

        // With the bundled engine and a combo shown, DERBY is added, selected below and the combo
        // disabled; since DERBY falls through to the MySQL cases in getDefaultPort and
        // getDefaultConnectionURL, its port and URL come from the MySQL settings.
        if (DatabaseEngine.BUNDLED.equals(engineContext.getEngineOption())
                && typeViewer != null) {
            // fix the type as Derby, user can't change it; the combo gets the entry to select
            databaseType = DatabaseType.DERBY;
            typeViewer.add(DatabaseType.DERBY);
            typeViewer.getCombo().setEnabled(false);
        }

        // The schema field exists only when the stored type is non-null, so the default lookup
        // here always has a type.
        if (schemaNameText != null) {
            if (connectionContext.getSchemaName() != null)
                schemaNameText.setText(connectionContext.getSchemaName());
            else
                schemaNameText
                        .setText(getDefaultSchemaNameByType(connectionContext
                                .getDatabaseType()));
        }

        // With no stored type, MySQL is preselected unless something is already selected, and the
        // default port and URL follow that choice.
        if (databaseType == null && typeViewer != null) {
            if (typeViewer.getSelection().isEmpty()) {
                typeViewer.setSelection(new StructuredSelection(
                        DatabaseType.MYSQL));
            }
            defaultPortAndURL();
        } else {
            // setSelection triggers no URL rebuild here because the selection listener is attached
            // only after this method returns.
            if (typeViewer != null)
                typeViewer.setSelection(new StructuredSelection(databaseType));
            // Defaults are computed only when neither URL nor port was stored; if either exists,
            // the stored values applied below are kept as they are.
            if (connectionContext.getConnectionURL() == null
                    && connectionContext.getPort() == null) {
                // initialize default port and connection URL

                if (schemaNameText != null) {
                    schemaPortAndURL();
                } else {
                    defaultPortAndURL();
                }
            }
        }

        String hostname = connectionContext.getHostname();
        // A missing stored host falls back to the local host name from its context; if both are
        // null the field stays empty.
        if (hostname == null) {
            hostname = getContextProvider()
                    .getContext(ILocalHostnameContext.class).getHostname();
        }
        if (hostname != null)
            hostnameText.setText(hostname);
        String port = connectionContext.getPort();
        if (port != null)
            portText.setText(port);
        String connectionURL = connectionContext.getConnectionURL();
        if (connectionURL != null)
            connectionURLText.setText(connectionURL);
        String username = connectionContext.getUserName();
        if (username != null)
            userNameText.setText(username);
        String password = connectionContext.getPassword();
        if (password != null)
            passwordText.setText(password);
    }

    /**
     * Input cell: fills and grabs horizontal space, is indented 6 pixels from its label, and has a
     * 200-pixel width hint so the grid does not size itself to the longest initial text.
     */
    private GridData createInputFieldGridData() {
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalIndent = 6;
        data.verticalIndent = 2;
        data.widthHint = 200;
        return data;
    }

    /**
     * Returns null without saving when any field fails validation; otherwise copies every field
     * into the connection-settings context, takes the type from the combo or the stored value, and
     * asks for the next step.
     */
    public SequenceResult goForward() {
        if (!validate())
            return null;

        IDatabaseConnectionSettingsContext context = getContextProvider()
                .getContext(IDatabaseConnectionSettingsContext.class);
        context.setHostname(getHostname());
        context.setPort(getPort());
        context.setConnectionURL(getConnectionURL());
        context.setDatabaseType(getDatabaseType());
        context.setUserName(getUserName());
        context.setPassword(getPassword());

        // The schema name is saved only when its field was shown; leaving it null after a combo
        // visit lets createBodyContents recognise that layout on a retry.
        if (schemaNameText != null) {
            context.setSchemaName(getSchemaName());
        }

        disposeDecorators();

        return SequenceResult.createNext();
    }

    private void disposeDecorators() {
        connectionURLErrorDecorator.dispose();
        hostnameErrorDecorator.dispose();
        passwordErrorDecorator.dispose();
        portErrorDecorator.dispose();
        userNameErrorDecorator.dispose();
    }

    @Override
	public boolean isComplete() {
        return validate();
    }

    private boolean validate() {
        // The non-short-circuit & runs every validator even after one fails, so all invalid fields
        // are marked at once; with && only the first failure would show.
        return true & validateAddress() & validatePort()
                & validateConnectionURL() & validateUserName()
                & validatePassword();
    }

    private boolean validatePassword() {
        String errorMessage = null;
        if (getPassword().length() == 0) {
            errorMessage = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ERROR_PASSWORD_REQUIRED);
        }
        setErrorDecorator(passwordErrorDecorator, errorMessage);
        return errorMessage == null;
    }

    private boolean validateUserName() {
        String errorMessage = null;
        if (getUserName().length() == 0) {
            errorMessage = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ERROR_USER_NAME_REQUIRED);
        }
        setErrorDecorator(userNameErrorDecorator, errorMessage);
        return errorMessage == null;
    }

    private boolean validateConnectionURL() {
        String errorMessage = null;
        // Only URI syntax is checked: an empty value gets the required message, and text that
        // java.net.URI rejects, such as text containing a space, gets the malformed message; any
        // scheme or a relative form passes.
        String value = getConnectionURL();
        if (value.length() == 0) {
            errorMessage = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ERROR_CONNECTION_URL_REQUIRED);
        } else {
            try {
                new URI(value);
            } catch (URISyntaxException e) {
                errorMessage = getContextProvider()
                        .getContext(IConfigurationContext.class)
                        .get(ConfigureDatabaseSettingsKeys.ERROR_MALFORMED_CONNECTION_URL);
            }
        }
        setErrorDecorator(connectionURLErrorDecorator, errorMessage);
        return errorMessage == null;
    }

    private boolean validatePort() {
        String errorMessage = null;
        String value = getPort();
        // Empty text gets the required message; otherwise the value must parse as an int in
        // 1..65535. For example, 8080 passes, 0 and 70000 are out of range, and 99999999999
        // overflows int, throws NumberFormatException and gets the same out-of-range message.
        if (value.length() == 0) {
            errorMessage = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ERROR_PORT_REQUIRED);
        } else {
            try {
                int portNumber = Integer.parseInt(value);
                if (portNumber < 1 || portNumber > 65535) {
                    errorMessage = getContextProvider()
                            .getContext(IConfigurationContext.class)
                            .get(ConfigureDatabaseSettingsKeys.ERROR_PORT_OUT_OF_RANGE);
                }
            } catch (NumberFormatException e) {
                errorMessage = getContextProvider()
                        .getContext(IConfigurationContext.class)
                        .get(ConfigureDatabaseSettingsKeys.ERROR_PORT_OUT_OF_RANGE);
            }
        }
        setErrorDecorator(portErrorDecorator, errorMessage);
        return errorMessage == null;
    }

    private boolean validateAddress() {
        String errorMessage = null;
        // Only emptiness after trimming is checked; the host is neither resolved nor
        // syntax-checked.
        if (getHostname().length() == 0) {
            errorMessage = getContextProvider()
                    .getContext(IConfigurationContext.class)
                    .get(ConfigureDatabaseSettingsKeys.ERROR_HOSTNAME_REQUIRED);
        }
        setErrorDecorator(hostnameErrorDecorator, errorMessage);
        return errorMessage == null;
    }

    /**
     * A null message means valid and hides the decoration; otherwise the message becomes its
     * description text and the shared JFace error image is shown.
     */
    private void setErrorDecorator(ControlDecoration deco, String errorMessage) {
        if (errorMessage == null)
            deco.hide();
        else {
            deco.setDescriptionText(errorMessage);
            deco.setImage(FieldDecorationRegistry.getDefault()
                    .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
                    .getImage());
            deco.show();
        }
    }

    /**
     * Gives each combo entry its configured title, and the combo's ViewerSorter sorts by these
     * strings; any other element, including DERBY, gets an empty string.
     */
    public class DatabaseTypeLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof DatabaseType) {
                DatabaseType type = (DatabaseType) element;
                switch (type) {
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
                }
            }
            return "";
        }
    }

}
