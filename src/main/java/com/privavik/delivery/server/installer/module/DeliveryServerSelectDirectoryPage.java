/*
 * Page that collects two directories, the server install directory and the data directory, each
 * with a text field, a browse button and error and warning decorations. Both fields start from
 * defaults that depend on whether the install runs as a service. Every edit stores the trimmed
 * text and asks the container to refresh its buttons. validate checks both paths through
 * validateLocation, which picks one error or warning per field and shows it on that field's
 * decorations. goForward writes the paths into the shared directory contexts only after both pass,
 * and pressing Enter in the data field tries to go forward.
 */
package com.privavik.delivery.server.installer.module;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryInstallOptionsContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

public class DeliveryServerSelectDirectoryPage extends TitledContentPage {

    private final TextKey message;
    private final TextKey directoryLabel;
    private ControlDecoration decoratorError;
    private ControlDecoration decoratorWarning;
    private String location;
    private TextKey browseMessage;
    private TransText directoryText;
    /**
     * Caches creation-probe results per path, so a path is created and deleted on disk only the
     * first time it is validated; a cached false also makes validateLocation reject that path
     * later.
     */
    private Map<File, Boolean> checked = new HashMap<File, Boolean>();
    private TransText dataDirectoryText;
    private ControlDecoration dataDecoratorError;
    private ControlDecoration dataDecoratorWarning;
    private TextKey dataLocationLabel = DeliverySelectDirectoriesKeys.DATA_DIR_LABEL;
    private String dataLocation;

    public DeliveryServerSelectDirectoryPage() {
        super(DirectorySelectionKeys.TITLE);
        message = DirectorySelectionKeys.MESSAGE;
        directoryLabel = DirectorySelectionKeys.DIRECTORY;
        browseMessage = DirectorySelectionKeys.BROWSE_MESSAGE;
    }
    
    @Override
    protected void createBodyContents(Composite parent) {
        // The suggested path must be in location before directoryText is created, because it
        // becomes the field's initial text.
        initializeLocation();
        
        Composite body = new TransComposite("body",
            getContextProvider().getContext(IShellBrandingContext.class), parent);
        // Two columns: each label and text field share a row, and each browse button spans both
        // columns on its own row, aligned right.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        body.setLayout(layout);
        body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

        TransLabel message = getToolkit().createLocalizedMessageLabel(body,
                this.message);
        message.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
        getToolkit().adjustForFullWidth(message);

        TransLabel label = getToolkit().createLocalizedMessageLabel(body, directoryLabel);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        directoryText = new TransText("directory", getToolkit().getBranding(), body, SWT.NONE);
        getToolkit().adaptFont(directoryText);
        directoryText.setText(this.location);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 100;
        data.horizontalIndent = 6;
        directoryText.setLayoutData(data);
        
        directoryText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The field text is trimmed before it is stored, so surrounding spaces never reach
                // validation or the saved directory.
                location = directoryText.getText().trim();
                getContainer().updateButtons();
            }
        });
        
        // The error and warning sit at different corners of the field, so both can show at once
        // when a path gets a warning and a forbidden-character error.
        decoratorError = new ControlDecoration(directoryText, SWT.TOP | SWT.LEFT);
        decoratorWarning = new ControlDecoration(directoryText, SWT.BOTTOM | SWT.LEFT);
        
        Button browse = new Button(body, SWT.NONE);
        GridData data2 = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
        browse.setLayoutData(data2);
        
        IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
        browse.setText(configContext.get(DirectorySelectionKeys.BROWSE));
        getToolkit().adaptFont(browse);
        browse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(getContainer()
                    .getShell());
                IConfigurationContext configContext = 
                    getContextProvider().getContext(
                        IConfigurationContext.class);
                dialog.setMessage(configContext.get(browseMessage));
                String current = directoryText.getText().trim();
                // An empty field leaves the dialog at its own start folder; otherwise the dialog
                // opens on the typed path.
                if (current.length() > 0) {
                    dialog.setFilterPath(current);
                }
                current = dialog.open();
                // open returns null when the dialog is cancelled, and then the field and stored
                // location stay as they were.
                if (current != null) {
                    updateLocationAfterBrowse(current);
                    directoryText.setText(location);
                    getContainer().updateButtons();
                }
            }
        });
                
        // The data default is computed only here, after the server row is built, and it follows
        // the same service flag as the server default.
        initializeDataLocation();
        
        TransLabel label2 = getToolkit().createLocalizedMessageLabel(body, dataLocationLabel);
        label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        dataDirectoryText = new TransText("datadir", getToolkit().getBranding(), body, SWT.NONE);
        getToolkit().adaptFont(dataDirectoryText);
        dataDirectoryText.setText(this.dataLocation);
        GridData data3 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data3.widthHint = 100;
        data3.horizontalIndent = 6;
        dataDirectoryText.setLayoutData(data3);
        
        dataDirectoryText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dataLocation = dataDirectoryText.getText().trim();
                getContainer().updateButtons();
            }
        });

        dataDecoratorError = new ControlDecoration(dataDirectoryText, SWT.TOP | SWT.LEFT);
        dataDecoratorWarning = new ControlDecoration(dataDirectoryText, SWT.BOTTOM | SWT.LEFT);

        // Only the data field gets the Enter handler; pressing Enter in the server field does not
        // go forward.
        initializeTraverseListener();

        Button browse2 = new Button(body, SWT.NONE);
        GridData data4 = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
        browse2.setLayoutData(data4);
        
        browse2.setText(configContext.get(DirectorySelectionKeys.BROWSE));
        getToolkit().adaptFont(browse2);
        browse2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(getContainer()
                    .getShell());
                IConfigurationContext configContext = 
                    getContextProvider().getContext(
                        IConfigurationContext.class);
                // This dialog uses the storage browse message key, not the browseMessage field
                // used by the server dialog.
                dialog.setMessage(configContext.get(DirectorySelectionKeys.STORAGE_BROWSE_MESSAGE));
                String current = dataDirectoryText.getText().trim();
                if (current.length() > 0) {
                    dialog.setFilterPath(current);
                }
                current = dialog.open();
                if (current != null) {
                    updateDataLocationAfterBrowse(current);
                    dataDirectoryText.setText(dataLocation);
                    getContainer().updateButtons();
                }
            }
        });        
    }

    /**
     * Protected, so a subclass can change how a browsed data path is stored; the caller then
     * copies dataLocation back into the field.
     */
    protected void updateDataLocationAfterBrowse(String location) {
        this.dataLocation = location;
    }

    protected void updateLocationAfterBrowse(String location) {
        this.location = location;
    }

    private void initializeDataLocation() {
        File location = getSuggestedDataLocation();
        // With no suggestion the field starts empty, which validateLocation reports as a missing
        // location until the user fills it in.
        if (location == null) {
            this.dataLocation = "";
        } else {
            this.dataLocation = location.getAbsolutePath();
        }       
    }

    private void initializeLocation() {
        File location = getSuggestedServerLocation();
        if (location == null) {
            this.location = "";
        } else {
            this.location = location.getAbsolutePath();
        }
    }

    protected File getSuggestedDataLocation() {
        // The default depends on installAsService, so the suggestion comes from the options
        // context at the time the page body is built.
        IPath path = DeliveryInstallationPathsService.getDefaultServerDataDirectory(installAsService());
        if (path == null) {
            return null;
        }
        return path.toFile();
    }

    private File getSuggestedServerLocation() {
        IPath path = DeliveryInstallationPathsService.getDefaultServerInstallDirectory(installAsService());
        if (path == null) {
            return null;
        }
        return path.toFile();
    }
    
    private void setLocation(String location) {
        // Called only from goForward after validation, so the base directory context never gets a
        // path that failed validateLocation.
        IBaseDirectoryContext context =
        getContextProvider().getContext(IBaseDirectoryContext.class);
        context.setBaseDirectory(new File(location));
    }

    private void setDataLocation(String location) {
        IDeliveryDataDirContext context = getContextProvider().getContext(IDeliveryDataDirContext.class);
        context.setDataDir(new File(location));
    }

    protected void initializeTraverseListener() {
        // Enter in the data field schedules a try to go forward.
        dataDirectoryText.addTraverseListener(new GoForwardTraverseListener());
    }
    
    private class GoForwardTraverseListener implements TraverseListener {

        public void keyTraversed(TraverseEvent event) {
            if (event.detail == SWT.TRAVERSE_RETURN) {
                // asyncExec defers the forward step until the current key event has been handled,
                // and GoForwardRunnable checks isComplete again before moving.
                event.widget.getDisplay().asyncExec(new GoForwardRunnable());
            }
        }
       
    }

    private class GoForwardRunnable implements Runnable {

        public void run() {
            if(isComplete()) {
                getContainer().goForward();
            }
        }
        
    }
    
    /**
     * Both fields are always validated, even when the first fails, so both sets of decorations are
     * refreshed on every call.
     */
    protected boolean validate() {
        IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
        String error1 = validateLocation(new File(location), configContext, decoratorError, decoratorWarning);
        String error2 = validateLocation(new File(dataLocation), configContext, dataDecoratorError, dataDecoratorWarning);
        return error1 == null && error2 == null;
    }

    private boolean installAsService() {
        IDeliveryInstallOptionsContext context = getContextProvider().getContext(IDeliveryInstallOptionsContext.class);
        return context.isInstallAsService();
    }
    
    private boolean enforceDirectoryCreation() {
        // On Windows Vista or later with a service install, paths are not test-created, so a
        // missing directory passes the creation check.
        if (OSServices.isWindowsVistaOrLater() && installAsService()) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the error text, or null when the path is acceptable. Only the first matching check
     * in the chain applies, so warnings are given only when no earlier error matched. For example,
     * "C:\" on win32 has length 3 and gets the root error, while "C:\app" passes that check.
     * Warnings never block going forward; only result counts.
     */
    private String validateLocation(File location, IConfigurationContext configContext, ControlDecoration errorDecoration, ControlDecoration warningDecoration) {
        String result = null;
        String warning = null;
        
        if (location.getPath().length() == 0) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_MISSING);
        } else if ("win32".equals(Platform.getOS()) && location.getPath().length() <= 3) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_ROOT);
        } else if (location.exists() && !location.isDirectory()) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_IS_FILE);
        } else if (!location.isAbsolute()) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_ABSOLUTE);
        } else if (enforceDirectoryCreation() && !location.exists() && !canCreate(location)) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
        } else if (checked.containsKey(location) && !checked.get(location)) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
        } else if (hasBadCharacters(location.getPath())) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_INVALID_CHARACTERS);
        } else if (isI18NLocation(location) && 
            configContext.get(DirectorySelectionKeys.I18N_LOCATION_FATAL_ERROR)) {
            result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS);
        } else if (location.exists() && location.isDirectory() && isNonEmptyDirectory(location)) {
            warning = configContext.get(DirectorySelectionKeys.WARNING_LOCATION_NOT_EMPTY);
        } else {
            Object dotWarning = configContext.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS_ENABLED);
            // The dots warning applies only when the configuration value is present and true, and
            // it looks at the absolute path, so a dot in any parent folder name also triggers it.
            if(dotWarning != null && ((Boolean) dotWarning).booleanValue()
                && location.getAbsolutePath().indexOf('.') != -1) {
                warning = configContext.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS);            
            }
        }
        // The forbidden characters are refused whichever warning the path gets.
        if (result == null) {
            // A path such as "/opt/app#1" can pass every check above, even getting a warning, and
            // still gets this error here.
            for (char c : location.getAbsolutePath().toCharArray()) {
                if (c == '#' || c == '!' || c == '?' || c == '"') {
                    result = configContext.get(DirectorySelectionKeys.ERROR_LOCATION_CHARS_NOT_VALID);
                    break;
                }
            }
        }
        
        // The decorations are updated on every call, so fixing a path hides an error or warning
        // that was shown before.
        if(result != null) {
            errorDecoration.setDescriptionText(result);
            errorDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
            errorDecoration.show();
        } else {
            errorDecoration.hide();
        }
        
        if(warning != null) {
            warningDecoration.setDescriptionText(warning);
            warningDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
            warningDecoration.show();
        } else {
            warningDecoration.hide();
        }
        
        return result;
    }

    protected boolean isI18NLocation(File location) {
        if(location == null) {
            return false;
        }
        
        // A path is flagged if any character is a control character or lies above 255, outside
        // Latin-1: 'é' (233) passes, while 'ж' (1078) is flagged.
        for (char c : location.getAbsolutePath().toCharArray()) {
            if (Character.isISOControl(c)) {
                return true;
            }
            if (c >= 256) {
                return true;
            }
        }   
        
        return false;
    }
    
    protected boolean isNonEmptyDirectory(File location) {
        // list() returns null on an I/O error, and such a directory counts as empty, so it gets no
        // warning.
        if (!location.isDirectory() || location.list() == null || location.list().length <= 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Walks up the parents until it finds one that exists, then creates each missing level
     * downward with mkdir, recording each one. If the nearest existing ancestor is a file, or a
     * null parent is reached, the result is false. Only directories this call created are
     * recorded, so the cleanup never removes one that already existed.
     */
    private boolean canCreate(File location, ArrayList<File> createdDirectories) {
        if (location == null) {
            return false;
        }
        if (location.exists()) {
            return location.isDirectory();
        }
        if (!canCreate(location.getParentFile(), createdDirectories)) {
            return false;
        }
        if (location.mkdir()) {
            createdDirectories.add(location);
            return true;
        }
        return false;
    }
    
    /**
     * Only '%' counts here; '#', '!', '?' and '"' are rejected separately at the end of
     * validateLocation.
     */
    protected boolean hasBadCharacters(String path) {
        if (path.indexOf('%') >= 0) {
            return true;
        }
        return false;
    }
    
    // Probes by actually creating the missing directories, then removes them again.
    protected boolean canCreate(File location) {
        if (checked.containsKey(location)) {
            return checked.get(location);
        }
        // With /opt existing and /opt/a/b missing, the list becomes [/opt/a, /opt/a/b]. Reversing
        // it deletes /opt/a/b before /opt/a, because a directory can be deleted only once it is
        // empty.
        ArrayList<File> createdDirectories = new ArrayList<File>();
        try {
            boolean result = canCreate(location, createdDirectories);
            // The result is cached before the finally block removes the test directories, so later
            // checks of this path reuse it without touching the disk.
            checked.put(location, result);
            return result;
        } finally {
            Collections.reverse(createdDirectories);
            for (File f : createdDirectories) {
                f.delete();
            }
        }
    }

    public boolean canGoBack() {
        // Back is disabled only when this page is the first step of the sequence.
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    public boolean isComplete() {
        return validate();
    }

    public SequenceResult goBackward() {
        // Going back does not store the typed paths; the contexts keep whatever they held before.
        return SequenceResult.createBack();
    }

    public SequenceResult goForward() {
        // Returning null instead of a sequence result means the page stays open; both paths are
        // saved only after both pass validation.
        if (!validate()) {
            return null;
        } 
        setLocation(location);
        setDataLocation(dataLocation);
        return SequenceResult.createNext();
    }

}
