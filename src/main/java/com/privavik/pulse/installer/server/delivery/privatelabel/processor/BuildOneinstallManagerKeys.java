/*
 * Declares the configuration keys that BuildOneinstallManagerProcessor reads. Each key is bound to
 * a property name through its KeyMeta annotation, and all of them belong to the
 * build.oneinstall.manager group.
 */
package com.privavik.pulse.installer.server.delivery.privatelabel.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface BuildOneinstallManagerKeys extends ConsumedKeySet {

	/**
	 * Together with PUBLIC_VERSION this names the site archive the build publishes. For example,
	 * short name mgr and version 2.1 give mgr-2.1-installer-onemeta-site.zip.
	 */
	@KeyMeta(name = "build.oneinstall.manager.short.name")
	public static final TextKey SHORT_NAME = new TextKey();
	
	@KeyMeta(name = "build.oneinstall.manager.public.version")
	public static final TextKey PUBLIC_VERSION = new TextKey();
	
	/**
	 * This is the only integer key. The base build processor reads its value with intValue and
	 * passes it to executeCLI as the timeout.
	 */
	@KeyMeta(name = "build.oneinstall.manager.timeout")
	public static final IntegerKey TIME_OUT = new IntegerKey();	
	
	@KeyMeta(name = "build.oneinstall.manager.file.name")
	public static final TextKey FILE_NAME = new TextKey();
	
	@KeyMeta(name = "build.oneinstall.manager.file.title")
	public static final TextKey FILE_TITLE = new TextKey();
	
	@KeyMeta(name = "build.oneinstall.manager.file.description")
	public static final TextKey FILE_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "build.oneinstall.manager.progress.message")
	public static final TextKey PROGRESS_MESSAGE = new TextKey();	
}
