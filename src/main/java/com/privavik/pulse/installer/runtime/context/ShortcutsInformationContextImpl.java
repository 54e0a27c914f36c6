/*
 * Records whether shortcuts should be updated, stored as a boxed Boolean in the inherited context
 * data under shortcut.updating.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ShortcutsInformationContextImpl extends TypedContext implements IShortcutsInformationContext {

	@Override
	public void setShortcutUpdatingEnabled(boolean enabled) {
		data.setData("shortcut.updating", enabled);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
