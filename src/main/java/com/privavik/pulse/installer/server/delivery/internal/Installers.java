/*
 * Builds the installer definitions as ordered step sequences of Module pages and Processor steps.
 * create picks a builder from the installer name and the unattended flag. Labels a step returns
 * jump to a step id, either one set with id or the simple class name of a step that sets none, as
 * the targets here rely on. Branches run a nested sequence such as the one-step fatal error
 * sequence. Shared pieces (addUpgrade, newPulseServer, readInstalledPulseServer and the content
 * tail arrays) are reused by several builders, and definition wraps each finished sequence with
 * its product name. PRIVATE_LABEL_CONTENT_TAIL is computed from PULSE_CONTENT_TAIL during class
 * initialization, so it must stay declared after it.
 */
package com.privavik.pulse.installer.server.delivery.internal;

import com.privavik.delivery.server.installer.module.DeliveryServerAdminCredentialsModule;
import com.privavik.delivery.server.installer.module.DeliveryServerConfigureHostPortModule;
import com.privavik.delivery.server.installer.module.DeliveryServerSelectDirectoryModule;
import com.privavik.delivery.server.installer.processor.DeliveryCheckExistingServerProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerAddRegistryProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerCheckDiskspaceProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureAdminPasswordProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureOSIntegration;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureServerInisOnInstallProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerConfigureServerInisOnUpgradeProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerDisplayPackages;
import com.privavik.delivery.server.installer.processor.DeliveryServerExtractBundledInstallArtifactsProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerExtractBundledUpgradeArtifactsProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerLaunchProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerLoadBundledLicenseProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerReadPreUpgradeValuesProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerStopProcessor;
import com.privavik.delivery.server.installer.processor.DeliveryServerUninstallProcessor;
import com.privavik.delivery.server.installer.processor.IncomingSitesProcessor;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MJre;
import com.privavik.pulse.installer.model.MProfile;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.module.ui.license.LicenseModule;
import com.privavik.pulse.installer.processor.offline.copybundled.SequentialFootprintInstallProcessor;
import com.privavik.pulse.installer.runtime.ContextRegistry;
import com.privavik.pulse.installer.runtime.FatalErrorProcessor;
import com.privavik.pulse.installer.runtime.InstallerDefinition;
import com.privavik.pulse.installer.runtime.context.ActionableBlueprintContextImpl;
import com.privavik.pulse.installer.runtime.context.ApplicableLicensesContextImpl;
import com.privavik.pulse.installer.runtime.context.DirectorySelectionUndoCheckpointContextImpl;
import com.privavik.pulse.installer.runtime.context.ShortcutsInformationContextImpl;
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
import com.privavik.pulse.installer.server.delivery.module.ConfigureBundledDatabaseModule;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseEngineModule;
import com.privavik.pulse.installer.server.delivery.module.ConfigureDatabaseSettingsModule;
import com.privavik.pulse.installer.server.delivery.module.ConfigureProgressModule;
import com.privavik.pulse.installer.server.delivery.module.ConfigurePulseServerModule;
import com.privavik.pulse.installer.server.delivery.module.ConfigureWebServerSettingsModule;
import com.privavik.pulse.installer.server.delivery.module.DeliveryCenterInstallElevatedIfNeededProgressModule;
import com.privavik.pulse.installer.server.delivery.module.DeliveryCenterUninstallElevatedIfNeededProgressModule;
import com.privavik.pulse.installer.server.delivery.module.DeliveryCenterUpgradeElevatedIfNeededProgressModule;
import com.privavik.pulse.installer.server.delivery.module.InstallBundledDatabaseModule;
import com.privavik.pulse.installer.server.delivery.module.IntroduceSampleConfigurationModule;
import com.privavik.pulse.installer.server.delivery.module.OfferSchemaRemovalModule;
import com.privavik.pulse.installer.server.delivery.module.OrganizationBrandingModule;
import com.privavik.pulse.installer.server.delivery.module.OverwriteDatabaseSchemaModule;
import com.privavik.pulse.installer.server.delivery.module.RemoveSchemaModule;
import com.privavik.pulse.installer.server.delivery.module.ServerChooseInstallModeModule;
import com.privavik.pulse.installer.server.delivery.module.ServerInstallSuccessModule;
import com.privavik.pulse.installer.server.delivery.module.SetupUserPasswordModule;
import com.privavik.pulse.installer.server.delivery.module.ValidatePulseServerConfigurationModule;
import com.privavik.pulse.installer.server.delivery.module.ValidateSettingsModule;
import com.privavik.pulse.installer.server.delivery.module.ValidateWebServerSettingsModule;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseConnectivityProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseSchemaProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckDatabaseUserPrivilegesProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckExistingDatabaseConnectivityProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckOrCreateDatabaseTablesProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckPulseServerConfigurationProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CheckServerAvailabilityProcessor;
import com.privavik.pulse.installer.server.delivery.processor.ConfigureServerConfProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CreateDatabaseUserProcessor;
import com.privavik.pulse.installer.server.delivery.processor.CreateServerDefinitionFileProcessor;
import com.privavik.pulse.installer.server.delivery.processor.DeliveryServerUnattendedCheckSettingsProcessor;
import com.privavik.pulse.installer.server.delivery.processor.DisableShortcutsInformationProcessor;
import com.privavik.pulse.installer.server.delivery.processor.DisplayTOCProcessor;
import com.privavik.pulse.installer.server.delivery.processor.ExistingDatabaseEngineProcessor;
import com.privavik.pulse.installer.server.delivery.processor.InitializeLocalHostnameProcessor;
import com.privavik.pulse.installer.server.delivery.processor.InstallBundledDatabaseProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LaunchPulseServerProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadDatabaseSchemaProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadPropertiesExistingPlatformProcessor;
import com.privavik.pulse.installer.server.delivery.processor.PrepopulateUpdateSiteMetaCacheProcessor;
import com.privavik.pulse.installer.server.delivery.processor.ReadInstalledConfigurationProcessor;
import com.privavik.pulse.installer.server.delivery.processor.RemoveDatabaseProcessor;
import com.privavik.pulse.installer.server.delivery.processor.ServerConfigureShortcutProcessor;
import com.privavik.pulse.installer.server.delivery.processor.BuildOneInstallGalileoClassicProcessor;
import com.privavik.pulse.installer.server.delivery.processor.BuildOneinstallHeliosClassicProcessor;
import com.privavik.pulse.installer.server.delivery.processor.InstallServerExampleExtensions;
import com.privavik.pulse.installer.server.delivery.processor.LoadCatalogsProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadClientSiteProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadExampleRCPSite;
import com.privavik.pulse.installer.server.delivery.processor.LoadExamplesSiteProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadInstallerPropertiesProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadInstallersSiteProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadPropertiesProcessor;
import com.privavik.pulse.installer.server.delivery.processor.LoadRealmsProcessor;
import com.privavik.pulse.installer.server.delivery.processor.PrepareTOCProcessor;
import com.privavik.pulse.installer.server.delivery.processor.SetupOneinstallBuildDirectoryProcessor;
import com.privavik.pulse.installer.server.delivery.processor.StopBundledDatabaseProcessor;
import com.privavik.pulse.installer.server.delivery.processor.StopServerProcessor;
import com.privavik.pulse.installer.server.delivery.processor.UpgradeSchemaProcessor;
import com.privavik.pulse.installer.server.delivery.processor.VerifySetupUserPasswordProcessor;
import com.privavik.pulse.installer.server.delivery.processor.ConfigureWebSettings;
import com.privavik.pulse.installer.server.delivery.processor.LoadManagerSiteProcessor;
import com.privavik.pulse.installer.server.delivery.privatelabel.module.InstallOptionsModule;
import com.privavik.pulse.installer.server.delivery.privatelabel.processor.BuildOneinstallManagerProcessor;
import com.privavik.pulse.installer.server.delivery.privatelabel.processor.LoadManagerProcessor;
import com.privavik.pulse.installer.server.delivery.privatelabel.processor.LoadSampleBlueprintsProcessor;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The installers by name. Each is a top sequence of Module and Processor steps; a step maps its
 * labels to step ids and its branch ids to sub-sequences.
 */
public final class Installers {

	/**
	 * Product name of the Delivery Server installers and the prefix of their names in create.
	 */
	private static final String DELIVERY_SERVER = "delivery-server";
	/**
	 * Serves as a target for labels that end the run on the fatal error. In newPulseServer and
	 * pulseServerUpgrade it is also a label name, where a check's fatal result is sent back to a
	 * settings page instead.
	 */
	private static final String FATAL = ISequenceIdentifier.FATAL_ERROR;
	private static final String PULSE_SERVER = "pulse-server";
	/**
	 * Id of the first upgrade step, set in addUpgrade and targeted by the existence checks of the
	 * Delivery Server installers.
	 */
	static final String UPGRADE = "upgrade";
	// The content loaded into the running server after its properties, ending with the TOC.
	static final Class<?>[] PULSE_CONTENT_TAIL = { LoadRealmsProcessor.class, LoadCatalogsProcessor.class,
			LoadInstallerPropertiesProcessor.class, LoadClientSiteProcessor.class, LoadInstallersSiteProcessor.class,
			LoadExamplesSiteProcessor.class, LoadExampleRCPSite.class, SetupOneinstallBuildDirectoryProcessor.class,
			BuildOneInstallGalileoClassicProcessor.class, BuildOneinstallHeliosClassicProcessor.class, PrepareTOCProcessor.class };
	// The private label's content also holds the manager's site and installers.
	static final Class<?>[] PRIVATE_LABEL_CONTENT_TAIL = Stream.concat(Arrays.stream(PULSE_CONTENT_TAIL).limit(PULSE_CONTENT_TAIL.length - 1),
			Stream.of(LoadManagerSiteProcessor.class, BuildOneinstallManagerProcessor.class, LoadManagerProcessor.class,
					LoadSampleBlueprintsProcessor.class, PrepareTOCProcessor.class)).toArray(Class<?>[]::new);

	private Installers() {
	}

	/**
	 * The installer of that name, or null.
	 */
	public static InstallerDefinition create(String name, boolean unattended) {
		// Unattended runs are told apart by appending " --unattended" to the name, so pulse-server
		// with the flag set becomes "pulse-server --unattended", which matches no case and returns
		// null. A null name with the flag unset makes the switch throw NullPointerException; with
		// the flag set it becomes "null --unattended" and returns null.
		switch (unattended ? name + " --unattended" : name) {
		case DELIVERY_SERVER:
			return deliveryServerWizard();
		case DELIVERY_SERVER + " --unattended":
			return deliveryServerUnattended();
		// Both uninstall spellings share one builder, which gets the flag to choose between pages
		// and plain processors.
		case DELIVERY_SERVER + "-uninstall":
		case DELIVERY_SERVER + "-uninstall --unattended":
			return deliveryServerUninstall(unattended);
		case PULSE_SERVER:
			return pulseServer();
		case PULSE_SERVER + "-private-label":
			return pulseServerPrivateLabel();
		case PULSE_SERVER + "-upgrade":
			return pulseServerUpgrade();
		case PULSE_SERVER + "-uninstall":
			return pulseServerUninstall();
		default:
			return null;
		}
	}

	/**
	 * Takes no installer name, so the same set of context implementations is registered whichever
	 * installer create returns.
	 */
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
		contexts.register(DirectorySelectionUndoCheckpointContextImpl.class);
		contexts.register(ApplicableLicensesContextImpl.class);
		contexts.register(ActionableBlueprintContextImpl.class);
		contexts.register(ShortcutsInformationContextImpl.class);
	}

	/**
	 * Each call returns a new one-step sequence, so every branch that ends in the fatal error owns
	 * its own instance.
	 */
	private static MSequence fatalError() {
		MSequence sequence = new MSequence();
		sequence.add(FatalErrorProcessor.class);
		return sequence;
	}

	// An installed server of this version or newer ends on a message; an older one is upgraded.
	private static InstallerDefinition deliveryServerWizard() {
		MSequence s = new MSequence();
		s.add(DeliveryServerLoadBundledLicenseProcessor.class);
		s.add(LicenseModule.class);
		// Routes on the installed state: a fresh machine jumps to the install mode page, an older
		// installation to the upgrade steps appended at the end, and a current one to the
		// up-to-date page.
		s.add(DeliveryCheckExistingServerProcessor.class).on("not-installed", "install").on("upgradeable", UPGRADE)
				.on("up-to-date", "up-to-date");
		s.add(ServerChooseInstallModeModule.class).id("install");
		s.add(DeliveryServerSelectDirectoryModule.class);
		// Too little disk space jumps to the fatal error rather than back to the directory page.
		s.add(DeliveryServerCheckDiskspaceProcessor.class).on("insufficient-diskspace", FATAL);
		s.add(InitializeLocalHostnameProcessor.class);
		s.add(ConfigureDatabaseSettingsModule.class);
		// The page runs both database checks; a misconfiguration sends the user back to the
		// settings page above, and the checks run again on the way forward.
		s.add(ValidateSettingsModule.class).common(CheckDatabaseConnectivityProcessor.class, CheckDatabaseUserPrivilegesProcessor.class)
				.on("settings-misconfiguration", "ConfigureDatabaseSettingsModule");
		s.add(DeliveryServerConfigureHostPortModule.class);
		s.add(DeliveryServerAdminCredentialsModule.class);
		// All install work runs under one progress page in this order; the tables are checked or
		// created first, so an incompatible schema is found before any artifact is extracted or
		// the server is configured and launched.
		s.add(DeliveryCenterInstallElevatedIfNeededProgressModule.class).common(CheckOrCreateDatabaseTablesProcessor.class,
				DeliveryServerExtractBundledInstallArtifactsProcessor.class, DeliveryServerConfigureServerInisOnInstallProcessor.class,
				DeliveryServerConfigureAdminPasswordProcessor.class, DeliveryServerConfigureOSIntegration.class,
				DeliveryServerAddRegistryProcessor.class, DeliveryServerLaunchProcessor.class)
				.branch("installed-schema-is-incompatible", fatalError());
		s.add(ServerInstallSuccessModule.class).common(DeliveryServerDisplayPackages.class);
		// Ends the install path so it does not run on into the up-to-date page below.
		s.add(EndProcessor.class);
		s.add(MessageModule.UpToDate.class).id("up-to-date");
		// Ends the up-to-date path before the upgrade steps appended next.
		s.add(EndProcessor.class);
		// The upgrade steps come last and are reached through the "upgrade" label of the existence
		// check.
		addUpgrade(s, true);
		return definition(DELIVERY_SERVER, s);
	}

	// The database checks pass through for the bundled engine.
	private static InstallerDefinition deliveryServerUnattended() {
		MSequence s = new MSequence();
		// Without pages, a fresh machine goes straight to the settings check, which the ids below
		// place after the upgrade and up-to-date steps.
		s.add(DeliveryCheckExistingServerProcessor.class).on("not-installed", "settings").on("upgradeable", UPGRADE)
				.on("up-to-date", "up-to-date");
		// Appended right after the check, so the upgrade steps sit between it and the up-to-date
		// step; addUpgrade ends them with EndProcessor, which keeps the upgrade from running into
		// the steps below.
		addUpgrade(s, false);
		s.add(EndProcessor.UpToDate.class).id("up-to-date");
		s.add(DeliveryServerUnattendedCheckSettingsProcessor.class).id("settings");
		s.add(DeliveryServerCheckDiskspaceProcessor.class).on("insufficient-diskspace", FATAL);
		// Each check is a step of its own here, so a misconfiguration has no page to return to and
		// jumps to the fatal error instead of the settings page the wizard uses.
		s.add(CheckDatabaseConnectivityProcessor.class).on("settings-misconfiguration", FATAL);
		s.add(CheckDatabaseUserPrivilegesProcessor.class).on("settings-misconfiguration", FATAL);
		s.add(CheckOrCreateDatabaseTablesProcessor.class).branch("installed-schema-is-incompatible", fatalError());
		// The install work follows the same order as under the wizard's progress page, after the
		// schema check.
		s.add(DeliveryServerExtractBundledInstallArtifactsProcessor.class);
		s.add(DeliveryServerConfigureServerInisOnInstallProcessor.class);
		s.add(DeliveryServerConfigureAdminPasswordProcessor.class);
		s.add(DeliveryServerConfigureOSIntegration.class);
		s.add(DeliveryServerAddRegistryProcessor.class);
		s.add(DeliveryServerLaunchProcessor.class);
		return definition(DELIVERY_SERVER, s);
	}

	/**
	 * Appends the upgrade of an installed server, first step id "upgrade"; the steps end the installer.
	 */
	static void addUpgrade(MSequence s, boolean wizard) {
		// Carries the id the existence checks jump to; the installed server's values are read
		// before the work below stops it.
		s.add(DeliveryServerReadPreUpgradeValuesProcessor.class).id(UPGRADE);
		// The upgrade work in order: the running server is stopped before its artifacts are
		// replaced, the database is checked after extraction, and the server is launched last.
		Class<?>[] work = { DeliveryServerStopProcessor.class, IncomingSitesProcessor.class,
				DeliveryServerExtractBundledUpgradeArtifactsProcessor.class, CheckDatabaseConnectivityProcessor.class,
				CheckOrCreateDatabaseTablesProcessor.class, DeliveryServerConfigureServerInisOnUpgradeProcessor.class,
				DeliveryServerConfigureOSIntegration.class, DeliveryServerAddRegistryProcessor.class,
				DeliveryServerLaunchProcessor.class };
		// The wizard runs all work under one progress page that carries one label and one branch;
		// the unattended flow has no such page, so each step is added alone with the same label
		// and branch. For the nine work steps, the wizard adds four steps (read, progress,
		// success, end) and the unattended flow eleven (read, nine work steps, end).
		if (wizard) {
			s.add(DeliveryCenterUpgradeElevatedIfNeededProgressModule.class).common(work).on("settings-misconfiguration", FATAL)
					.branch("installed-schema-is-incompatible", fatalError());
			s.add(ServerInstallSuccessModule.class).common(DeliveryServerDisplayPackages.class);
		} else {
			// the label and branch are the database checks'
			for (Class<?> step : work) {
				s.add(step).on("settings-misconfiguration", FATAL).branch("installed-schema-is-incompatible", fatalError());
			}
		}
		// Ends the run after the upgrade in both modes, which is why these steps must be the last
		// of their path.
		s.add(EndProcessor.class);
	}

	private static InstallerDefinition deliveryServerUninstall(boolean unattended) {
		MSequence s = new MSequence();
		// Any installed server, older or current, goes on to read its values; a missing one jumps
		// to the not-installed step.
		s.add(DeliveryCheckExistingServerProcessor.class).on("not-installed", "not-installed").on("upgradeable", "read")
				.on("up-to-date", "read");
		// The installed server's values are read before it is stopped and removed.
		s.add(DeliveryServerReadPreUpgradeValuesProcessor.class).id("read");
		// Unattended, stop and removal run as plain steps with no final page; the wizard runs them
		// under the elevated progress page and then shows the uninstalled message.
		if (unattended) {
			s.add(DeliveryServerStopProcessor.class);
			s.add(DeliveryServerUninstallProcessor.class);
		} else {
			s.add(DeliveryCenterUninstallElevatedIfNeededProgressModule.class).common(DeliveryServerStopProcessor.class,
					DeliveryServerUninstallProcessor.class);
			s.add(MessageModule.Uninstalled.class);
		}
		// Ends the uninstall path before the not-installed step below.
		s.add(EndProcessor.class);
		// Target of the "not-installed" label: a processor when unattended, a message page in the
		// wizard.
		s.add(unattended ? EndProcessor.NotInstalled.class : MessageModule.NotInstalled.class).id("not-installed");
		s.add(EndProcessor.class);
		return definition(DELIVERY_SERVER, s);
	}

	// The bundled database is laid down, started and connected to, then joins the existing database's tail.
	private static InstallerDefinition pulseServer() {
		return definition(PULSE_SERVER, newPulseServer(false));
	}

	// The private label serves the downloads from the server itself, takes the database from the
	// install options and builds the manager's installers too.
	private static InstallerDefinition pulseServerPrivateLabel() {
		// Keeps the pulse-server product name and differs from pulseServer in the private-label
		// sequence and in the configuration overlay named after the installer.
		return definition(PULSE_SERVER, newPulseServer(true)).setConfigurationOverlay(PULSE_SERVER + "-private-label");
	}

	/**
	 * Builds the install sequence shared by both pulse-server installers. privateLabel swaps the
	 * web settings pages for one processor, replaces the database engine page with
	 * InstallOptionsModule and picks the private label's content tail.
	 */
	private static MSequence newPulseServer(boolean privateLabel) {
		MSequence s = new MSequence();
		s.add(InitializeLocalHostnameProcessor.class);
		s.add(ConfigurePulseServerModule.class);
		// Here FATAL is a label, not a target: a failed configuration check returns to the
		// configuration page instead of the error page.
		s.add(ValidatePulseServerConfigurationModule.class).common(CheckPulseServerConfigurationProcessor.class)
				.on(FATAL, "ConfigurePulseServerModule");
		if (privateLabel) {
			// The private label sets web settings without a page or an availability check.
			s.add(ConfigureWebSettings.class);
		} else {
			s.add(ConfigureWebServerSettingsModule.class);
			s.add(ValidateWebServerSettingsModule.class).common(CheckServerAvailabilityProcessor.class)
					.on(FATAL, "ConfigureWebServerSettingsModule");
		}
		s.add(OrganizationBrandingModule.class);
		s.add(SetupUserPasswordModule.class);
		s.add(IntroduceSampleConfigurationModule.class);
		if (privateLabel) {
			// option1 names the very next step, so the bundled path just continues; option2 jumps
			// past the bundled steps to ExistingDatabaseEngineProcessor below ContinueProcessor.
			s.add(InstallOptionsModule.class).on("option1", "BundledDatabaseEngineProcessor")
					.on("option2", "ExistingDatabaseEngineProcessor");
			s.add(BundledDatabaseEngineProcessor.class);
		} else {
			// The existing-database choice jumps straight to the settings page below; the bundled
			// choice targets the next step.
			s.add(ConfigureDatabaseEngineModule.class).on("install-existing-database", "ConfigureDatabaseSettingsModule")
					.on("install-bundled-database", "ConfigureBundledDatabaseModule");
		}
		// Bundled database path: configure it and lay down its footprint, then install it and
		// check the connection under one progress page, where a misconfiguration is fatal.
		s.add(ConfigureBundledDatabaseModule.class);
		s.add(BundledDatabaseFootprintInstallProcessor.class);
		s.add(InstallBundledDatabaseModule.class).common(InstallBundledDatabaseProcessor.class, CheckDatabaseConnectivityProcessor.class)
				.on("settings-misconfiguration", FATAL);
		// The bundled path jumps from here to the progress page, over the existing-database
		// settings, their validation and the footprint step in between.
		s.add(ContinueProcessor.class).on("continue", "ConfigureProgressModule");
		if (privateLabel) {
			// Present only in the private label, reached through option2 above.
			s.add(ExistingDatabaseEngineProcessor.class);
		}
		// Existing-database path: the settings page, then its validation.
		s.add(ConfigureDatabaseSettingsModule.class);
		// Branch sequence holding OverwriteDatabaseSchemaModule alone, run when the validation
		// finds a schema already installed.
		MSequence overwrite = new MSequence();
		overwrite.add(OverwriteDatabaseSchemaModule.class);
		// Three checks run in order. Misconfiguration and FATAL both return to the settings page,
		// an installed schema leads into the overwrite branch, and a newer one into the fatal
		// error.
		s.add(ValidateSettingsModule.class)
				.common(CheckDatabaseConnectivityProcessor.class, CheckDatabaseUserPrivilegesProcessor.class,
						CheckDatabaseSchemaProcessor.class)
				.on("settings-misconfiguration", "ConfigureDatabaseSettingsModule").on(FATAL, "ConfigureDatabaseSettingsModule")
				.branch("schema-already-installed", overwrite).branch("installed-schema-is-newer", fatalError());
		// Runs only on the existing-database path, since the bundled path jumps past it.
		s.add(SequentialFootprintInstallProcessor.class);
		// Configuration in order: the database user and schema come first, then server
		// configuration, definition file, shortcut and example extensions; the server is then
		// launched and its properties loaded before the content tail.
		s.add(ConfigureProgressModule.class).common(CreateDatabaseUserProcessor.class, LoadDatabaseSchemaProcessor.class,
				PrepopulateUpdateSiteMetaCacheProcessor.class, ConfigureServerConfProcessor.class,
				CreateServerDefinitionFileProcessor.class, ServerConfigureShortcutProcessor.class,
				InstallServerExampleExtensions.class, LaunchPulseServerProcessor.class, LoadPropertiesProcessor.class)
				.common(privateLabel ? PRIVATE_LABEL_CONTENT_TAIL : PULSE_CONTENT_TAIL);
		// The success page shows the TOC built last by PrepareTOCProcessor in either tail.
		s.add(ServerInstallSuccessModule.class).common(DisplayTOCProcessor.class);
		return s;
	}

	/**
	 * Every installer gets the same instance version and JRE profile; only the product name and
	 * the sequence vary.
	 */
	private static InstallerDefinition definition(String product, MSequence s) {
		return new InstallerDefinition(product, new MInstallerInstance(product, "1.0.0", new MProfile(new MJre("jre"))), s);
	}

	// Reads the installation named at the start; a schema this installer cannot upgrade ends on the error
	// page, or is let through.
	private static MSequence readInstalledPulseServer(boolean upgrade) {
		MSequence s = new MSequence();
		// Branch sequences are built per call, so the upgrade gets two separate fatal error
		// sequences and the uninstall two empty ones.
		s.add(ReadInstalledConfigurationProcessor.class).branch("installed-schema-is-newer", upgrade ? fatalError() : new MSequence())
				.branch("installed-schema-not-upgradeable", upgrade ? fatalError() : new MSequence());
		return s;
	}

	// The server is stopped, its new files laid down and its schema upgraded one version, then it is configured
	// and loaded again.
	private static InstallerDefinition pulseServerUpgrade() {
		// Starts from the read step, so a newer or not upgradeable schema reaches the fatal error
		// before anything is stopped.
		MSequence s = readInstalledPulseServer(true);
		s.add(DisableShortcutsInformationProcessor.class);
		s.add(StopServerProcessor.class);
		// The upgrade always takes the existing database engine path; there is no bundled choice
		// here.
		s.add(ExistingDatabaseEngineProcessor.class);
		s.add(ConfigureDatabaseSettingsModule.class);
		// Besides returning to the settings page on misconfiguration or FATAL, the validation
		// carries the same two schema branches as the read step, both ending in the fatal error.
		s.add(ValidateSettingsModule.class).common(CheckDatabaseConnectivityProcessor.class, CheckExistingDatabaseConnectivityProcessor.class)
				.on("settings-misconfiguration", "ConfigureDatabaseSettingsModule").on(FATAL, "ConfigureDatabaseSettingsModule")
				.branch("installed-schema-is-newer", fatalError()).branch("installed-schema-not-upgradeable", fatalError());
		// The setup user password is verified; a failure returns to the password page rather than
		// ending the run.
		s.add(SetupUserPasswordModule.class).common(VerifySetupUserPasswordProcessor.class).on(FATAL, "SetupUserPasswordModule");
		s.add(ConfigureWebServerSettingsModule.class);
		s.add(ValidateWebServerSettingsModule.class).common(CheckServerAvailabilityProcessor.class)
				.on(FATAL, "ConfigureWebServerSettingsModule");
		s.add(OrganizationBrandingModule.class);
		// Runs after all settings are collected and before the schema upgrade, taking only the
		// footprint's upgrade entries.
		s.add(UpgradeFootprintInstallProcessor.class);
		// Mirrors the install configuration, but the schema is upgraded instead of created, no
		// database user, shortcut or example extensions are set up, and the installed platform's
		// properties are loaded. The plain content tail is always used, so the private label's
		// manager content is not part of the upgrade.
		s.add(ConfigureProgressModule.class).common(UpgradeSchemaProcessor.class, PrepopulateUpdateSiteMetaCacheProcessor.class,
				ConfigureServerConfProcessor.class, CreateServerDefinitionFileProcessor.class, LaunchPulseServerProcessor.class,
				LoadPropertiesExistingPlatformProcessor.class).common(PULSE_CONTENT_TAIL);
		s.add(ServerInstallSuccessModule.class).common(DisplayTOCProcessor.class);
		return definition(PULSE_SERVER, s);
	}

	// "remove" drops the database and its user before the server and the bundled database stop; the
	// server's own database user may not, so the settings page asks for an administrator.
	private static InstallerDefinition pulseServerUninstall() {
		// One array serves both progress pages, so the keep and remove paths stop the same two
		// things in the same order.
		Class<?>[] stop = { StopServerProcessor.class, StopBundledDatabaseProcessor.class };
		MSequence s = readInstalledPulseServer(false);
		// Keeping the database goes on to the next step; "remove" jumps past the End step to the
		// settings page.
		s.add(OfferSchemaRemovalModule.class).on("remove", "ConfigureDatabaseSettingsModule");
		s.add(DeliveryCenterUninstallElevatedIfNeededProgressModule.class).common(stop);
		// Ends the keep-database path before the removal steps.
		s.add(EndProcessor.class);
		s.add(ConfigureDatabaseSettingsModule.class);
		// The removal page stops the server before dropping the database; the final progress page
		// then stops the server again, together with the bundled database.
		s.add(RemoveSchemaModule.class).common(StopServerProcessor.class, RemoveDatabaseProcessor.class);
		s.add(DeliveryCenterUninstallElevatedIfNeededProgressModule.class).id("uninstall-after-removal").common(stop);
		return definition(PULSE_SERVER, s);
	}
}
