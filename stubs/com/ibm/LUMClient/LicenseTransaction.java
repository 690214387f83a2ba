/*
 * Stand-in for the LUM client library's license session: the session opens, and every request made
 * through LumClient is refused.
 */
package com.ibm.LUMClient;

public class LicenseTransaction {

	public long getServerStatus() {
		return 0;
	}
}
