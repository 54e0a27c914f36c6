/*
 * Declares the configuration keys shared by every OneInstall build: the CLI output directory under
 * the base directory, the directory names used when publishing the site, and the message for a CLI
 * failure.
 */
package com.privavik.pulse.installer.server.delivery.privatelabel.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OneInstallBuildKeys extends ConsumedKeySet {

	@KeyMeta(name = "oneinstall.installers.target.directory")
	public static final TextKey TARGET_DIRECTORY = new TextKey();	
	
	/**
	 * AbstractOneInstallBuildProcessor uses this value as the top directory under web content for
	 * both the unzipped site and the moved files. ONEINSTALL_DIRECTORY_NAME is the segment that
	 * sits below it.
	 */
	@KeyMeta(name = "oneinstall.installers.site.directory.name")
	public static final TextKey INSTALLERS_DIRECTORY = new TextKey();			

	@KeyMeta(name = "oneinstall.onemeta.site.directory.name")
	public static final TextKey ONEINSTALL_DIRECTORY_NAME = new TextKey();

	@KeyMeta(name = "oneinstall.build.cli.error.message")
	public static final TextKey CLI_ERROR = new TextKey();
}
