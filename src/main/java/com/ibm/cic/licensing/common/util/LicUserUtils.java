package com.ibm.cic.licensing.common.util;

import org.eclipse.core.runtime.IPath;

/**
 * Where the runtime LUM license files of a user live.
 */
public class LicUserUtils {

	/**
	 * @param p2HomeDir - the p2 home dir, or null for the user's home directory.
	 * @return the runtime nodelock file in that dir.
	 */
	public static IPath getRuntimeLumNodeLockFile(String p2HomeDir) {
		String dir = p2HomeDir != null ? p2HomeDir : System.getProperty("user.home"); //$NON-NLS-1$
		return IPath.fromOSString(dir).append("nodelock"); //$NON-NLS-1$
	}
}
