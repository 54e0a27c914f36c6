package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.delivery.server.installer.processor.DeliveryCheckExistingServerProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerAddRegistryProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerCheckDiskspaceProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureAdminPasswordProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureOSIntegration;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureServerInisOnInstallProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerExtractBundledInstallArtifactsProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerLaunchProcessor;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MJre;
import com.privavik.pulse.installer.model.MProfile;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.runtime.ContextRegistry;
import com.privavik.pulse.installer.runtime.FatalErrorProcessor;
import com.privavik.pulse.installer.runtime.InstallerDefinition;
import com.privavik.pulse.installer.server.delivery.context.DatabaseConnectionContextImpl;
import com.privavik.pulse.installer.server.delivery.context.DatabaseConnectionSettingsContextImpl;
import com.privavik.pulse.installer.server.delivery.context.DatabaseEngineOptionImpl;
import com.privavik.pulse.installer.server.delivery.context.DatabaseSuperuserCredentialsContextImpl;
import com.privavik.pulse.installer.server.delivery.context.DeliveryDataDirContextImpl;
import com.privavik.pulse.installer.server.delivery.context.DeliveryExistingServerPropertiesContextImpl;
import com.privavik.pulse.installer.server.delivery.context.DeliveryInstallOptionsContextImpl;
import com.privavik.pulse.installer.server.delivery.context.ListHTMLFiles;
import com.privavik.pulse.installer.server.delivery.context.LocalHostnameContextImpl;
import com.privavik.pulse.installer.server.delivery.context.PulseServerProcessContextImpl;
import com.privavik.pulse.installer.server.delivery.context.PulseServerSettingsContextImpl;
import com.privavik.pulse.installer.server.delivery.context.SchemaExistanceContextImpl;
import com.privavik.pulse.installer.server.delivery.context.SchemaRemovalContextImpl;
import com.privavik.pulse.installer.server.delivery.context.ServerBrandingContextImpl;
import com.privavik.pulse.installer.server.delivery.context.WebServerSettingsContextImpl;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseConnectivityProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseUserPrivilegesProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckOrCreateDatabaseTablesProcessor;
import com.privavik.pulse.installer.server.delivery.processor.DeliveryServerUnattendedCheckSettingsProcessor;

/**
 * The installers by name. Each is a top sequence of Module and Processor steps; a step maps its
 * labels to step ids and its branch ids to sub-sequences.
 */
public final class Installers {

	private static final String DELIVERY_SERVER = "delivery-server";
	private static final String DELIVERY_SERVER_VERSION = "1.0.0";
	private static final String FATAL = ISequenceIdentifier.FATAL_ERROR;

	private Installers() {
	}

	/**
	 * The installer of that name, or null.
	 */
	public static InstallerDefinition create(String name, boolean unattended) {
		switch (unattended ? name + " --unattended" : name) {
		case DELIVERY_SERVER + " --unattended":
			return deliveryServerUnattended();
		default:
			return null;
		}
	}

	public static void registerContexts(ContextRegistry contexts) {
		contexts.register(DatabaseConnectionContextImpl.class);
		contexts.register(DatabaseConnectionSettingsContextImpl.class);
		contexts.register(DatabaseEngineOptionImpl.class);
		contexts.register(DatabaseSuperuserCredentialsContextImpl.class);
		contexts.register(DeliveryDataDirContextImpl.class);
		contexts.register(DeliveryExistingServerPropertiesContextImpl.class);
		contexts.register(DeliveryInstallOptionsContextImpl.class);
		contexts.register(ListHTMLFiles.class);
		contexts.register(LocalHostnameContextImpl.class);
		contexts.register(PulseServerProcessContextImpl.class);
		contexts.register(PulseServerSettingsContextImpl.class);
		contexts.register(SchemaExistanceContextImpl.class);
		contexts.register(SchemaRemovalContextImpl.class);
		contexts.register(ServerBrandingContextImpl.class);
		contexts.register(WebServerSettingsContextImpl.class);
	}

	private static InstallerDefinition deliveryServer(MSequence sequence) {
		MInstallerInstance instance = new MInstallerInstance(DELIVERY_SERVER, DELIVERY_SERVER_VERSION,
				new MProfile(DELIVERY_SERVER, new MJre("jre")));
		return new InstallerDefinition(DELIVERY_SERVER, instance, sequence);
	}

	private static MSequence fatalError() {
		MSequence sequence = new MSequence();
		sequence.add(FatalErrorProcessor.class);
		return sequence;
	}

	// The database checks pass through for the bundled engine.
	private static InstallerDefinition deliveryServerUnattended() {
		MSequence s = new MSequence();
		s.add(DeliveryCheckExistingServerProcessor.class).on("not-installed", "settings");
		s.add(DeliveryServerUnattendedCheckSettingsProcessor.class).id("settings");
		s.add(DeliveryServerCheckDiskspaceProcessor.class).on("insufficient-diskspace", FATAL);
		s.add(CheckDatabaseConnectivityProcessor.class).on("settings-misconfiguration", FATAL);
		s.add(CheckDatabaseUserPrivilegesProcessor.class).on("settings-misconfiguration", FATAL);
		s.add(CheckOrCreateDatabaseTablesProcessor.class).branch("installed-schema-is-incompatible", fatalError());
		s.add(DeliveryServerExtractBundledInstallArtifactsProcessor.class);
		s.add(DeliveryServerConfigureServerInisOnInstallProcessor.class);
		s.add(DeliveryServerConfigureAdminPasswordProcessor.class);
		s.add(DeliveryServerConfigureOSIntegration.class);
		s.add(DeliveryServerAddRegistryProcessor.class);
		s.add(DeliveryServerLaunchProcessor.class);
		return deliveryServer(s);
	}
}
