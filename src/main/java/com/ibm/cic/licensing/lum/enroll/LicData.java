package com.ibm.cic.licensing.lum.enroll;

import java.util.Properties;

/**
 * The fields of a LUM license file, read by {@link LicReader}.
 */
public class LicData {

	private final Properties props;

	LicData(Properties props) {
		this.props = props;
	}

	public String getVendorID() {
		return props.getProperty("VendorID"); //$NON-NLS-1$
	}

	public String getProductId() {
		return props.getProperty("ProductID"); //$NON-NLS-1$
	}

	public String getProductName() {
		return props.getProperty("ProductName"); //$NON-NLS-1$
	}

	public String getProductVersion() {
		return props.getProperty("ProductVersion"); //$NON-NLS-1$
	}

	public boolean isTryAndBuy() {
		return Boolean.parseBoolean(props.getProperty("TryAndBuy")); //$NON-NLS-1$
	}

	/**
	 * @return the nodelock entry of a permanent license.
	 */
	public String getNodelockLine() {
		return props.getProperty("NodelockLine"); //$NON-NLS-1$
	}

	/**
	 * @return the comment line written directly above the license's nodelock entry.
	 */
	public String toCommentLine() {
		return "# " + getProductName() + " (ID " + getProductId() + ", version " + getProductVersion() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
