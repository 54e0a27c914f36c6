/*
 * Typed context holding one IUndoCheckpoint, with a setter and a getter.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDirectorySelectionUndoCheckpointContext extends ITypedContext {
	IUndoCheckpoint getCheckpoint();

	void setCheckpoint(IUndoCheckpoint checkpoint);
}
