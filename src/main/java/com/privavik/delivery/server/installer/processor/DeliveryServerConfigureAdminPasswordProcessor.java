/*
 * Writes the administrator account into the server's data directory. When admins.xml is absent, it
 * creates admins.xml and users.xml with one entry for the configured user, both stamped with the
 * same creation time. It then hashes the setup password and merges it into the private passwords
 * properties file, keyed by the lower-cased user name. The user name, full name and password come
 * from the server settings context, and the data directory from the data-dir context.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Set the password for the administrator.
 *
 */
@ContextConsumer( {
    IPulseServerSettingsContext.class,
    IDeliveryDataDirContext.class
    })
public class DeliveryServerConfigureAdminPasswordProcessor extends ProcessorWithFatalErrorHandling {

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IPulseServerSettingsContext settingsContext = getContextProvider().getContext(IPulseServerSettingsContext.class);
        IDeliveryDataDirContext dataDirContext = getContextProvider().getContext(IDeliveryDataDirContext.class);
        File dataDir = dataDirContext.getDataDir();
        
        // One timestamp is shared so that the admin and user entries carry the same created-on
        // value.
        long now = System.currentTimeMillis();
        //create admins.xml
        if (!(new File(dataDir, "system-config/admins.xml").exists())) {
	        // Both XML files are written only when admins.xml is missing, and users.xml is then
	        // overwritten whether or not it exists. The system-config directory must already
	        // exist, because FileOutputStream does not create parent directories.
	        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dataDir, "system-config/admins.xml")), "UTF-8"));
	        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
	        out.println("<admins>");
	        // Names are escaped for attribute context. A null name becomes the literal text "null"
	        // through string concatenation.
	        out.println("\t<admin created-on=\""+now+"\" id=\""+escapeXml(settingsContext.getUserName())+"\"/>");
	        out.println("</admins>");
	        out.close();
	        
	        //create default users.xml
	        out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dataDir, "system-config/users.xml")), "UTF-8"));
	        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
	        out.println("<users>");
	        out.println("\t<user created-on=\""+now+"\" id=\""+escapeXml(settingsContext.getUserName())+"\" name=\""+
	                                              escapeXml(settingsContext.getFullName())+"\"/>");
	        out.println("</users>");
	        out.close();
        }
        
        //persist the password
        String rawPassword = settingsContext.getSetupPassword();
        // A fixed suffix is appended before hashing, so the stored hash is of the password plus
        // that suffix.
        String origPassword = rawPassword + "one1nst4ll";
        String encryptedPassword = null;
        try {
            encryptedPassword = BinarySignatureService.calculateHexedMD5(origPassword.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not reached in practice.
            encryptedPassword = null;
        }
        
        SortedProperties properties = new SortedProperties();
        File passwordsFile = new File(dataDir, "system-config/private/passwords");
        // Existing entries for other users are loaded first so that the save keeps them. If
        // loading fails, only the warning is logged and whatever was loaded is kept.
        if (passwordsFile.exists()) {
            try {
                properties.load(passwordsFile);
            } catch (Exception e) {
                InstallLog.install().log(Level.WARNING, "Unable to read existing passwords file", e);
            }
        }

        // Lower-casing with the default locale makes "Admin" and "admin" share one entry; an
        // existing entry for the same name is replaced.
        properties.put(settingsContext.getUserName().toLowerCase(), encryptedPassword);

        //be sure that folder exists 
        passwordsFile.getParentFile().mkdirs();
        //save back to the file
        properties.save(passwordsFile, null /*no comments*/);

        // Password saving runs on every pass, unlike the XML files, which are written only once.
        return SequenceResult.createNext();
    }

    // escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first; otherwise the "&" in "&lt;" would be escaped again into
        // "&amp;lt;". For example, a"b<c becomes a&quot;b&lt;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
