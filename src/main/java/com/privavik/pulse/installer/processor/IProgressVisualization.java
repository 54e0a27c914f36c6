/*
 * A sink for detail texts, implemented by pages, the elevated report and the install-log lambda.
 */
package com.privavik.pulse.installer.processor;

public interface IProgressVisualization {

	void showDetails(String text);
}
