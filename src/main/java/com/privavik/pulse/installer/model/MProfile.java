package com.privavik.pulse.installer.model;

public class MProfile {

	private final String name;
	private final MJre jreFromInstaller;

	public MProfile(String name, MJre jreFromInstaller) {
		this.name = name;
		this.jreFromInstaller = jreFromInstaller;
	}

	public String getName() {
		return name;
	}

	public MJre getJreFromInstaller() {
		return jreFromInstaller;
	}
}
