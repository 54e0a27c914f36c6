/*
 * Immutable holder of the MJre that comes with the installer, as passed to the constructor.
 */
package com.privavik.pulse.installer.model;

public class MProfile {

	private final MJre jreFromInstaller;

	public MProfile(MJre jreFromInstaller) {
		this.jreFromInstaller = jreFromInstaller;
	}

	public MJre getJreFromInstaller() {
		return jreFromInstaller;
	}
}
