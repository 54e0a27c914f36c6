/*
 * Processors that take a blocked callback and say whether Cancel must stay off.
 */
package com.privavik.pulse.installer.processor;

public interface ICancelBlockingProcessor {

	void setBlockedCallback(IBlockedCallback callback);

	boolean isCancelBlocked();
}
