/*
 * Lazily builds one p2 provisioning agent for local repositories. The first getAgent call starts
 * an embedded Equinox framework in a temporary storage directory, installs every bundle jar found
 * on the class path, starts three bundles and wraps the framework's context in an agent. The agent
 * holds an event bus, a transport that reads only local files, and an artifact repository manager.
 * A shutdown hook stops the framework and deletes its storage when the JVM exits.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse.client.common.shortcut.PlatformServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * p2 keeps its repository state in bundle activators and finds its repository factories in the extension
 * registry, so it runs in an embedded Equinox whose bundles are the jars of the class path. The bundles load
 * every class from the class path, so the installer and p2 share their types.
 */
public final class P2Provider {

	/**
	 * Bundles started explicitly after installation; no other bundle is started here.
	 */
	private static final List<String> STARTED = List.of("org.eclipse.equinox.registry", "org.eclipse.equinox.p2.repository",
			"org.eclipse.equinox.p2.artifact.repository");
	// bcpg imports these packages, which bcprov 1.80 keeps private
	private static final String PRIVATE_PACKAGES = "org.bouncycastle.asn1.cryptlib;org.bouncycastle.asn1.edec;org.bouncycastle.asn1.gnu;org.bouncycastle.asn1.ntt;version=1.80";
	/**
	 * Set once under the class lock in getAgent and kept for the life of the JVM.
	 */
	private static IProvisioningAgent agent;

	private P2Provider() {
	}

	/**
	 * The p2 agent with an artifact repository manager and a transport for local repositories.
	 */
	public static synchronized IProvisioningAgent getAgent() {
		if (agent == null) {
			try {
				// If starting fails, agent stays null and the next call tries again with a fresh
				// storage directory.
				agent = createAgent(startFramework().getBundleContext());
			} catch (Exception e) {
				throw new IllegalStateException("Can not start p2", e);
			}
		}
		return agent;
	}

	private static Framework startFramework() throws Exception {
		Path storage = Files.createTempDirectory("p2-");
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		// Exports the listed packages from the system bundle so bundles importing them can
		// resolve.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PRIVATE_PACKAGES);
		config.put("osgi.parentClassloader", "app");
		// Keeps the framework's active thread a daemon so it does not hold the JVM open.
		config.put("osgi.framework.activeThreadType", "daemon");
		Framework framework = new EquinoxFactory().newFramework(config);
		framework.start();
		// The hook waits at most 10000 ms, ten seconds, for the framework to stop, then deletes
		// the storage whether or not stopping succeeded.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				framework.waitForStop(10000);
			} catch (Exception e) {
				// the storage goes anyway
			}
			PlatformServices.getInstance().deleteAll(storage.toFile(), new NullProgressMonitor());
		}));
		BundleContext context = framework.getBundleContext();
		// Every manifest on the class path is read; directories and jars without
		// Bundle-SymbolicName are skipped.
		for (URL url : Collections.list(P2Provider.class.getClassLoader().getResources(JarFile.MANIFEST_NAME))) {
			String path = url.getPath();
			try (InputStream in = url.openStream()) {
				if (!"jar".equals(url.getProtocol()) || new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME) == null) {
					continue;
				}
			}
			try {
				// A path such as file:/lib/a.jar!/META-INF/MANIFEST.MF is cut before "!/" to
				// file:/lib/a.jar, and the reference: prefix makes Equinox use the jar in place
				// instead of copying it into storage.
				context.installBundle("reference:" + path.substring(0, path.indexOf("!/")));
			} catch (BundleException e) {
				// the framework's own jar
			}
		}
		for (Bundle bundle : context.getBundles()) {
			if (STARTED.contains(bundle.getSymbolicName())) {
				bundle.start();
			}
		}
		return framework;
	}

	private static IProvisioningAgent createAgent(BundleContext context) {
		ProvisioningAgent result = new ProvisioningAgent();
		result.setBundleContext(context);
		result.registerService(IProvisioningEventBus.SERVICE_NAME, new ProvisioningEventBus());
		result.registerService(Transport.SERVICE_NAME, new FileTransport());
		result.registerService(IArtifactRepositoryManager.SERVICE_NAME, new ArtifactRepositoryManager(result));
		return result;
	}

	/**
	 * Serves only file URIs: new File(URI) rejects other schemes with IllegalArgumentException,
	 * and a missing file is reported as FileNotFoundException.
	 */
	private static final class FileTransport extends Transport {

		@Override
		public IStatus download(URI uri, OutputStream target, IProgressMonitor monitor) {
			try (InputStream in = stream(uri, monitor)) {
				in.transferTo(target);
				return Status.OK_STATUS;
			} catch (IOException e) {
				// Read failures, including a missing file thrown while opening the resource,
				// become an error status instead of an exception.
				return Status.error("Can not read " + uri, e);
			}
		}

		@Override
		public InputStream stream(URI uri, IProgressMonitor monitor) throws FileNotFoundException {
			return new FileInputStream(file(uri));
		}

		@Override
		public long getLastModified(URI uri, IProgressMonitor monitor) throws FileNotFoundException {
			// A missing file throws here rather than returning 0 as File.lastModified would.
			return file(uri).lastModified();
		}

		private static File file(URI uri) throws FileNotFoundException {
			File file = new File(uri);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			return file;
		}
	}
}
