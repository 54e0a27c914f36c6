/*
 * Computes the disk space the server install needs and names the partition to check, letting the
 * inherited diskspace logic compare the two. The required amount is the configured padding plus
 * the size of the bundled JRE, and the JRE size is added only when it must be copied. The target
 * partition is the base directory already placed in the context.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.processor.offline.diskspace.AbstractDiskspaceProcessor;
import com.privavik.pulse.installer.processor.offline.diskspace.DiskspaceKeys;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ProcessorOn(required = { "insufficient-diskspace" })
@ContextConsumer({
        IBaseDirectoryContext.class,
        IConfigurationContext.class,
        IInstallerDataSourceContext.class,
        IInstallerInstanceContext.class
    })
@ConfigurationConsumer(DiskspaceKeys.class)
public class DeliveryServerCheckDiskspaceProcessor extends AbstractDiskspaceProcessor {

    @Override
    protected long calculatePadding() {
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        // intValue narrows the configured padding to an int before it is widened to long, so the
        // padding cannot exceed the int range.
        return configurationContext.get(DiskspaceKeys.DISKSPACE_PADDING).intValue();
    }
    
    @Override
    protected long calculateExtraDiskspace(IProgressMonitor monitor) throws Exception {
        //padding
        long requiredSpace = calculatePadding();
        
        //do we need JRE?
        if (installsJRE()) {
            IInstallerDataSourceContext dataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
            long jreSize = dataSourceContext.getJREDiskspace();
            requiredSpace += jreSize;
        }
        return requiredSpace;
    }

    @Override
    protected File lookupTargetPartition() {
        IBaseDirectoryContext baseDirContext = getContextProvider().getContext(IBaseDirectoryContext.class);
        return baseDirContext.getBaseDirectory();
    }
    
    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        // default description is sufficient
        return false;
    }
    
    protected boolean installsJRE() {
        IInstallerDataSourceContext dataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
        
        MInstallerInstance instance = getInstallerInstance(getContextProvider());
        // With no profile the JRE is never counted. Otherwise the data source decides from the
        // profile's JRE-from-installer setting.
        if (instance.getProfile() != null
                && dataSourceContext.needsToCopyJRE(instance.getProfile().getJreFromInstaller()))
            //the JRE from the installer needs to be copied
            return true;
        
        return false;
    }
    
    private static MInstallerInstance getInstallerInstance(IScopedContextProvider context) {
        return context.getContext(IInstallerInstanceContext.class).getInstallerInstance();
    }
    
    @Override
    protected long calculateRequiredDiskspace(IProgressMonitor monitor)
    throws Exception {
        return calculateExtraDiskspace(monitor);
    }
}
