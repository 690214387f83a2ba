/*
 * Stand-in for the LUM client library, the client of a licence server that no registry serves.
 * As a licence server's stand-in it always refuses a try-and-buy enrollment and writes nothing.
 */
package com.ibm.LUMClient;

public class LumClient {

	/** The status every try-and-buy request is answered with. */
	public static final long REFUSED = 1;

	public static LumClient getLumClient() {
		return new LumClient();
	}

	public long setOption(String vendorId, int option, String nodelockFile) {
		return 0;
	}

	public LicenseTransaction initSession(String vendorId) {
		return new LicenseTransaction();
	}

	public void setUseOpenTargetTryAndBuy(boolean useOpenTarget) {
	}

	public long addTryBuy(int productId, String version, String licFile, long startDate) {
		return REFUSED;
	}

	public String getErrMsg(long status) {
		if (status == 0) {
			return "No error"; //$NON-NLS-1$
		}
		return "Refused by the license server (status " + status + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
