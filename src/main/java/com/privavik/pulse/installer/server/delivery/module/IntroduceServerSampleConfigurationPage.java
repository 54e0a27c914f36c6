/*
 * A message page whose title and body come from the TITLE and MESSAGE entries of
 * SampleConfigurationKeys; IntroduceSampleConfigurationModule shows it.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;

public class IntroduceServerSampleConfigurationPage extends
		AbstractMessagePage {

	public IntroduceServerSampleConfigurationPage() {
		super(SampleConfigurationKeys.TITLE,
				SampleConfigurationKeys.MESSAGE);
	}

}
