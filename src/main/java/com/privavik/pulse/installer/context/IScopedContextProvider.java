/*
 * Looks up a run's typed contexts and containers by class, and gives access to its sequence
 * machine.
 */
package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.module.SequenceMachine;

public interface IScopedContextProvider {

	<T> T getContext(Class<T> type);

	<T> T getContainer(Class<T> type);

	SequenceMachine getSequenceMachine();
}
