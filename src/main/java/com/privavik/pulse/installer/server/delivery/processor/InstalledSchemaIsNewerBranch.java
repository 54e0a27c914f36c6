/*
 * A branch tagged with the ID "installed-schema-is-newer" whose only state is the scoped context
 * provider passed to its constructor, which it hands back unchanged.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;

@BranchID("installed-schema-is-newer")
public class InstalledSchemaIsNewerBranch implements IBranch {
	/**
	 * Assigned once in the constructor and never replaced.
	 */
	private final IScopedContextProvider contextProvider;
	
	public InstalledSchemaIsNewerBranch(IScopedContextProvider contextProvider){
		this.contextProvider = contextProvider;
	}
	
	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}
	
}
