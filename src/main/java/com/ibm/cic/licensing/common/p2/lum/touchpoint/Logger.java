/*
 * Sends this plug-in's log messages to the Eclipse platform log for the bundle named by
 * Utils.PLUGIN_ID, and falls back to standard output when no log can be obtained. A static
 * initializer reads a platform debug option once, which decides whether debug() messages pass, and
 * then fetches the log. Each of the three log overloads tries to fetch the log again while it is
 * still null before choosing between the platform log and the console. The info, error and debug
 * helpers build a message or Status and hand it to one of those overloads.
 */
package com.ibm.cic.licensing.common.p2.lum.touchpoint;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Logger {


	private static ILog logger = null;
	private static final String DEBUG_OPTION = "com.ibm.cic.licensing.common.p2.lum.touchpoint/debug";
	/**
	 * Set once at class load and never changed afterwards, so the debug option must be in place
	 * before this class is first used.
	 */
	private static boolean DEBUG = false;

	static {
		String debugValue = Platform.getDebugOption(DEBUG_OPTION);
		// Only the value "true", in any letter case, enables debug output; a missing option (null)
		// or any other value leaves it off.
		if ("true".equalsIgnoreCase(debugValue)) { //$NON-NLS-1$
			DEBUG = true;
		}
		initializeLogger();
	}

	private static void initializeLogger() {
		logger = Platform.getLog(Platform.getBundle(Utils.PLUGIN_ID));
	}


	public static void info(String msg) {
		log(new Status(IStatus.INFO, Utils.PLUGIN_ID, msg));
	}

	public static void log(int severity, String msg) {
		// If the static initializer could not get a log, for example because the bundle was not
		// yet available, each call tries again; if it still fails, the message goes to the
		// console.
		if (logger == null) {
			// initialization to be done.
			initializeLogger();
		}
		if (logger == null) {
			log2console(msg, null);
		}
		else{
			logger.log(new Status(severity, Utils.PLUGIN_ID, msg));
		}
	}

	public static void log(int severity, String msg, Exception ex) {
		if (logger == null) {
			// initialization to be done.
			initializeLogger();
		}
		if (logger == null) {
			log2console(msg, ex);
		}
		else{
			logger.log(new Status(severity, Utils.PLUGIN_ID, msg, ex));
		}
	}

	public static void log(Status status) {
		if (logger == null) {
			// initialization to be done.
			initializeLogger();
		}
		if (logger == null) {
			log2console(status.getMessage(), status.getException());
		}
		else{
			logger.log(status);
		}
	}
	
	public static void error(Exception ex) {
		// The exception's own message becomes the status text, so that text can be null while the
		// exception is still attached.
		log(IStatus.ERROR, ex.getMessage(), ex);
	}

	public static void error(String msg) {
		log(IStatus.ERROR, msg);
	}

	public static void debug(String msg) {
		// When debugging is off, nothing is built or logged.
		if (DEBUG == false) {
			return;
		}
		log(new Status(IStatus.INFO, Utils.PLUGIN_ID, msg));
	}
	
	/**
	 * Console fallback: prints the message with a fixed prefix, and prints the stack trace only
	 * when a throwable is given.
	 */
	private static void log2console(String msg,Throwable t){
		System.out.println("Logger not initialized...LOG: " + msg);
		if(t != null){
			t.printStackTrace();
		}		
	}
}
