package com.ibm.cic.licensing.common.p2.lum.touchpoint;

import org.eclipse.osgi.util.NLS;

/**
 * The touchpoint's messages, from messages.properties beside this class.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.cic.licensing.common.p2.lum.touchpoint.messages"; //$NON-NLS-1$

	public static String no_LumLicFile_param_found;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
