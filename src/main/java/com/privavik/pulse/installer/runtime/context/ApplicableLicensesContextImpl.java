/*
 * Holds the licenses that apply to this run in the inherited context data under licenses, and
 * hands back an empty set when none were stored.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.license.License;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ApplicableLicensesContextImpl extends TypedContext implements IApplicableLicensesContext {

	@Override
	public void setApplicableLicenses(Set<License> licenses) {
		// The copy keeps the caller's order, drops duplicates and is read-only, so later changes
		// to the given set do not show here.
		data.setData("licenses", Collections.unmodifiableSet(new LinkedHashSet<License>(licenses)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<License> getApplicableLicenses() {
		Set<License> licenses = (Set<License>) data.getData("licenses");
		return licenses == null ? Collections.<License>emptySet() : licenses;
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
