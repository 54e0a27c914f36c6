/*
 * A branch tagged with the ID "installed-schema-not-upgradeable" that only keeps the scoped
 * context provider it was built with and returns it on request.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;

@BranchID("installed-schema-not-upgradeable")
public class InstalledSchemaNotUpgradeableBranch implements IBranch {
	private final IScopedContextProvider contextProvider;
	
	/**
	 * With no access modifier this constructor is package-private, so only classes in this package
	 * can create the branch.
	 */
	InstalledSchemaNotUpgradeableBranch(IScopedContextProvider contextProvider){
		this.contextProvider = contextProvider;
	}

	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}

}
