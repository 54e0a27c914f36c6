/*
 * Typed context with a setter and a getter for a set of License objects.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import com.privavik.pulse.installer.license.License;

import java.util.Set;

public interface IApplicableLicensesContext extends ITypedContext {
	void setApplicableLicenses(Set<License> licenses);

	Set<License> getApplicableLicenses();
}
