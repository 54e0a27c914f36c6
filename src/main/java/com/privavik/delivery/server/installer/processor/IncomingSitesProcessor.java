/*
 * Applies site directories delivered with a ".incoming" suffix under the data directory's
 * core/sites folder, then a staged JRE under the base directory's server/jre.incoming.
 * runWithErrorHandling takes both directories from the context provider and calls
 * processIncomingSites and then processIncomingJRE. An ERROR status from either becomes a
 * CoreException, so the JRE step is never reached after a site failure. Each site is renamed into
 * place, replaced, or merged as a p2 artifact repository, according to the properties in its
 * incoming.rule file. replaceInstalled and rename do the file moves for both sites and the JRE,
 * retrying with pauses.
 */
package com.privavik.delivery.server.installer.processor;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDeliveryDataDirContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.ProcessMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

@ContextConsumer(value = {
		IDeliveryDataDirContext.class, 
		IBaseDirectoryContext.class
})
public class IncomingSitesProcessor extends ProcessorWithFatalErrorHandling {

	// REPLACE discards the installed site; MERGE first copies into the incoming site the artifacts
	// it lacks from the installed one.
	private enum IncomingMode {
		REPLACE, MERGE
	}

	@Override
	protected boolean describeError(IStatus status, final IUnexpectedErrorContext context) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {

		File dataDir = getContextProvider().getContext(IDeliveryDataDirContext.class).getDataDir();
		// listFiles returns null when core/sites is missing or unreadable, and
		// processIncomingSites treats null as nothing to do.
		IStatus status = processIncomingSites(monitor, new Path(dataDir.getAbsolutePath()).append(new Path("core/sites")).toFile().listFiles(new IncomingSitesFileFilter())); 
		if(status.matches(IStatus.ERROR))
			throw new CoreException(status);
		
		status = processIncomingJRE(getContextProvider().getContext(IBaseDirectoryContext.class).getBaseDirectory(), monitor);
		if(status.matches(IStatus.ERROR))
			throw new CoreException(status);
		
		return SequenceResult.createNext();
	}

	private final class IncomingSitesFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {

			// Accepts only directories, so a plain file named "main.incoming" is skipped while a
			// directory of that name is taken.
			if(!pathname.isDirectory() || !pathname.getName().endsWith(".incoming")) {
				return false;
			}
			
			return true;
		}
	}
	
	protected IStatus processIncomingSites(IProgressMonitor monitor, File[] incomingRoots) {

		if(incomingRoots == null) {
			return Status.OK_STATUS;
		}
		
		IStatus result = Status.OK_STATUS;
		for(File incomingRoot : incomingRoots) {
			// Strips the last ".incoming", so "tools.incoming" pairs with its sibling "tools"; the
			// filter guarantees the suffix, so lastIndexOf is never -1 here.
			String name = incomingRoot.getName().substring(0, incomingRoot.getName().lastIndexOf(".incoming")); 
			File installedRoot = new File(incomingRoot.getParent(), name);
			File ruleFile = new File(incomingRoot, "incoming.rule");
			// A missing rule ends the loop before any later site is handled, even one with no
			// installed counterpart.
			if(!ruleFile.exists()) {
				result = new Status(IStatus.ERROR, "com.privavik.pulse.installer.server.delivery", "Can not proceed incoming site, incoming rule does not exist");
				break;
			}
			// With no installed site there is nothing to keep, so the incoming folder is renamed
			// directly, rule file included, without reading the rule.
			if(!installedRoot.exists()) {
				rename(incomingRoot, installedRoot);
			} else {
				try {
					IncomingMode incomingMode = getIncomingMode(monitor, incomingRoot, installedRoot, ruleFile);
					monitor.worked(1);
					switch(incomingMode) {
					case REPLACE:
						IStatus replaceStatus = replaceInstalled(monitor, installedRoot, incomingRoot);
						// result is only ever overwritten with ERROR statuses, so a later site's
						// success does not clear an earlier error.
						if(replaceStatus.matches(IStatus.ERROR)) {
							result = replaceStatus;
						}
						break;
					case MERGE:
						IStatus mergeStatus = mergeSites(installedRoot, incomingRoot, monitor);
						if(mergeStatus.matches(IStatus.ERROR)) {
							result = mergeStatus;
						}
						break;
					}
				} catch (CoreException ce) {
					// An unreadable or undecided rule returns at once, skipping the remaining
					// sites and any error already held in result.
					return ce.getStatus();
				}
			}
		}
		
		return result;
	}

	// Copies artifacts that exist only in the installed site into the incoming site, then lets the
	// incoming site replace the installed one. When the copy fails both sites stay as they are.
	private IStatus mergeSites(File installedRoot, File incomingRoot, IProgressMonitor monitor) {

		IStatus result = Status.OK_STATUS;
		// The repository manager comes from the shared p2 agent, and both sites are then loaded as
		// artifact repositories from their directory URIs.
		IArtifactRepositoryManager repositoryManager = (IArtifactRepositoryManager) P2Provider.getAgent().getService(IArtifactRepositoryManager.SERVICE_NAME);
		try {
			IArtifactRepository installedRepository = repositoryManager.loadRepository(installedRoot.toURI(), monitor);
			IArtifactRepository incomingRepository = repositoryManager.loadRepository(incomingRoot.toURI(), monitor);
			monitor.worked(1);
			
			// AllArtifactsQuery matches every key, so these collections hold each repository's
			// full key list.
			IQueryResult<IArtifactKey> installedArtifacts = installedRepository.query(new AllArtifactsQuery(), new NullProgressMonitor());
			Set<IArtifactKey> incomingArtifactsKeys = incomingRepository.query(new AllArtifactsQuery(), new NullProgressMonitor()).toSet();
			Set<IArtifactRequest> toCopy = new HashSet<IArtifactRequest>();
			// Keys present in both are left to the incoming copy; for example, installed {a, b}
			// and incoming {b, c} yield one request, for a.
			for (IArtifactKey key : installedArtifacts.toSet()) {
				if(incomingArtifactsKeys.contains(key))
					continue;
				// With preferPacked true a packed descriptor is mirrored when one exists, else the
				// canonical one; a key with neither throws FileNotFoundException, which the catch
				// below turns into an ERROR.
				toCopy.add(createRawMirrorRequest(true, installedRepository, key, incomingRepository));
			}
			monitor.worked(1);
			// getArtifacts runs every raw mirror request, writing the copied artifacts into the
			// incoming repository.
			result = installedRepository.getArtifacts(toCopy.toArray(new IArtifactRequest[toCopy.size()]), new NullProgressMonitor());

		}catch(Exception e) {
			result = new Status(IStatus.ERROR, "com.privavik.pulse.installer.server.delivery", "Can not rename the site " + incomingRoot.getName(), e);
		}
		if(result.matches(IStatus.ERROR)) {
			return result;
		}
		monitor.worked(1);
		IStatus status = replaceInstalled(monitor, installedRoot, incomingRoot);
		// These three files are deleted from the site that now sits at installedRoot, whatever
		// status the replace returned.
		new File(installedRoot, "artifacts.optimized").delete();
		new File(installedRoot, "artifacts.v2.optimized").delete();
		new File(installedRoot, "artifacts.v2.optimizing").delete();
		return status;
	}

	private IncomingMode getIncomingMode(IProgressMonitor monitor, File incomingRoot, File installedRoot, File ruleFile) throws CoreException {

		if(!installedRoot.exists()) {
			return IncomingMode.REPLACE;
		}
		Properties properties = new Properties();
		try {
			// The rule is a Java properties file; the stream is closed in finally even when load
			// fails.
			FileInputStream fis = new FileInputStream(ruleFile);
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
		}catch(Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.server.delivery", "Unable to get incoming mode for site " + incomingRoot.getName(), e));
		}
		
		// "replace" is checked before "merge", so a rule setting both to true replaces; values
		// must be exactly "true", and a rule with neither throws.
		String replacePro = properties.getProperty("replace");
		if("true".equals(replacePro)) {
			return IncomingMode.REPLACE;
		}
		String mergePro = properties.getProperty("merge");
		if("true".equals(mergePro)) {
			return IncomingMode.MERGE;
		}
			
		throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.server.delivery", "Unable to get incoming mode for site " + incomingRoot.getName()));
	}

	private IStatus replaceInstalled(IProgressMonitor monitor, File installedRoot, File incomingRoot) {

		// Reports 2 units before and 2 after the delete, then calls done() on the caller's
		// monitor.
		monitor.worked(2);
		PlatformServices.getInstance().deleteAll(installedRoot, new NullProgressMonitor());
		// If the directory still exists after deleteAll, waits ten seconds and tries once more;
		// anything still left is moved aside by rename.
		if(installedRoot.exists()) {
			//wait a while and retry the delete once
			try {
				Thread.sleep(10000);
			} catch (Exception e) {
				//ignore
			}
			PlatformServices.getInstance().deleteAll(installedRoot, new NullProgressMonitor());
		}
		monitor.worked(2);
		monitor.done();
		return rename(incomingRoot, installedRoot);		
	}
	
	private IArtifactRequest createRawMirrorRequest(boolean preferPacked, IArtifactRepository sourceRepository,  IArtifactKey key, IArtifactRepository targetRepository) throws FileNotFoundException {

		IArtifactDescriptor canonical = null;
		IArtifactDescriptor packed = null;
		for (IArtifactDescriptor descriptor : sourceRepository.getArtifactDescriptors(key))
			if (isCanonical(descriptor))
				canonical = descriptor;
			else if (isPacked(descriptor))
				packed = descriptor;
		// Order is packed then canonical when preferPacked is true, otherwise canonical then
		// packed; when several descriptors of one kind exist, the last one seen wins.
		IArtifactDescriptor toMirror = preferPacked ? packed != null ? packed : canonical : canonical != null ? canonical : packed;
		if (toMirror != null) {
			// The target descriptor is built from the source one, and the transport comes from the
			// same p2 agent as the repository manager.
			return new RawMirrorRequest(toMirror, new ArtifactDescriptor(toMirror), targetRepository, (Transport) P2Provider.getAgent().getService(Transport.class.getName()));		
		}
		throw new FileNotFoundException("Unable to find " + key);
	}

	private boolean isCanonical(IArtifactDescriptor descriptor) {

		// Canonical means no format property and no processing steps, whether the steps array is
		// null or empty.
		if (descriptor.getProperty(IArtifactDescriptor.FORMAT) == null && (descriptor.getProcessingSteps() == null || descriptor.getProcessingSteps().length == 0)) {
			return true;
		}
		return false;
	}

	private boolean isPacked(IArtifactDescriptor descriptor) {

		return "packed".equals(descriptor.getProperty(IArtifactDescriptor.FORMAT));
	}

	private IStatus rename(File source, File destination) {

		if(destination.exists()) {
			// An existing destination is moved aside instead of deleted; for example "tools"
			// becomes "tools.bak" followed by the current time in milliseconds.
			destination.renameTo(new File(destination.getParentFile(), destination.getName()+".bak" + System.currentTimeMillis()));
		}
		
		// Allows 10 attempts with 9 pauses of 5 s between them, about 45 s in all, before
		// returning an ERROR status.
		int retry = 10;
		while(!source.renameTo(destination)) {
			retry--;
			if(retry == 0) {
				return new Status(IStatus.ERROR, "com.privavik.pulse.installer.server.delivery", "Can not rename " + source.getName() + " to " +  destination.getName());
			}
			try {
				Thread.sleep(5000);
			}catch(InterruptedException e) {
				//ignore
			}
		}
		
		return Status.OK_STATUS;
	}
	
	// Matches every artifact key, so a query returns the repository's whole contents.
	private final class AllArtifactsQuery extends MatchQuery<IArtifactKey> {

		@Override
		public boolean isMatch(IArtifactKey candidate) {
			return true;
		}
	}
	
	private IStatus processIncomingJRE(File baseDir, IProgressMonitor monitor) throws Exception {
		File installedJreRoot = new File(baseDir, "server/jre");
		File incomingJreRoot = new File(baseDir, "server/jre.incoming");
		// No staged JRE directory means there is nothing to apply, so the result is OK.
		if(!incomingJreRoot.isDirectory()) {
			return Status.OK_STATUS;
		}
		// On systems other than Windows, jreexecs.txt lists paths relative to the incoming JRE,
		// one per line. Each file that exists gets a+x through /bin/chmod, waiting up to 5 s;
		// missing entries are only logged.
		if(!"win32".equals(Platform.getOS())) {
			File jreexecsFile = new File(incomingJreRoot, "jreexecs.txt");
			if(jreexecsFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(jreexecsFile));
				try {
					String line = null;
					while((line = reader.readLine()) != null) {
						File file = new File(incomingJreRoot, line);
						if(file.exists())
							ProcessMonitor.exec(incomingJreRoot, new String[] {
									"/bin/chmod", "a+x", file.getAbsolutePath()
							}).waitForTermination(5000L);
						else
							Logger.getLogger(getClass().getName()).log(Level.INFO, MessageFormat.format("can not find file to mark as executable {0}", file.getAbsolutePath()));
					}
				}finally{
					reader.close();
				}
			}
		}
		// The JRE goes through the same delete-then-rename step as a replaced site.
		return replaceInstalled(monitor, installedJreRoot, incomingJreRoot);
		
	}
}
