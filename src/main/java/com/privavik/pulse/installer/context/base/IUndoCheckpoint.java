/*
 * Memberless type, returned by IUndoInstallContext.checkpoint and stored by the checkpoint
 * context.
 */
package com.privavik.pulse.installer.context.base;

public interface IUndoCheckpoint {
}
