/*
 * Processors that accept a visualization to show detail texts on.
 */
package com.privavik.pulse.installer.processor;

public interface IProgressAwareProcessor {

	void setProgressCallback(IProgressVisualization callback);
}
