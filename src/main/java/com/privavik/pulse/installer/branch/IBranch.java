/*
 * A branch gives access to its scoped context provider.
 */
package com.privavik.pulse.installer.branch;

import com.privavik.pulse.installer.context.IScopedContextProvider;

public interface IBranch {

	IScopedContextProvider getContextProvider();
}
