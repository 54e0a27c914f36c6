/*
 * Remembers one undo checkpoint in the inherited context data under checkpoint; it reads as null
 * until a step sets it, and each set replaces the previous one.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUndoCheckpoint;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DirectorySelectionUndoCheckpointContextImpl extends TypedContext implements IDirectorySelectionUndoCheckpointContext {

	@Override
	public IUndoCheckpoint getCheckpoint() {
		return (IUndoCheckpoint) data.getData("checkpoint");
	}

	@Override
	public void setCheckpoint(IUndoCheckpoint checkpoint) {
		data.setData("checkpoint", checkpoint);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
