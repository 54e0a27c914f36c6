/*
 * String constants that name a return-to-parent target and a fatal-error target.
 */
package com.privavik.pulse.installer.model;

public interface ISequenceIdentifier {

	String RETURN_TO_PARENT = "$return-to-parent$";

	String FATAL_ERROR = "fatal-error";
}
