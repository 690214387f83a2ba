package com.ibm.cic.licensing.common.p2.lum.touchpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Example host: does what a p2 engine inside Equinox does to run the installLUMKit action on one
 * artifact, and prints the returned status.
 * Arguments: artifact folder, license file name (empty leaves the parameter out), optional p2 home dir.
 */
public class InstallLUMKitExample {

	static final String ACTION_ID = Utils.PLUGIN_ID + ".installLUMKit"; //$NON-NLS-1$

	public static void main(String[] args) throws Exception {
		Framework framework = start();
		try {
			System.out.println(execute(framework, args[0], args[1], args.length > 2 ? args[2] : null));
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	/**
	 * Starts Equinox with every bundle of the class path installed, this one among them.
	 */
	static Framework start() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("lumkit-osgi").toString()); //$NON-NLS-1$
		config.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if (System.getProperty("osgi.debug") != null) { //$NON-NLS-1$
			config.put("osgi.debug", System.getProperty("osgi.debug")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String name = symbolicName(new File(entry));
			if (name != null && !name.equals(framework.getSymbolicName())) {
				context.installBundle("reference:" + new File(entry).toURI()); //$NON-NLS-1$
			}
		}
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		bundle(framework, "org.apache.felix.scr").start(); //$NON-NLS-1$
		bundle(framework, "org.eclipse.core.runtime").start(); //$NON-NLS-1$
		return framework;
	}

	/**
	 * Runs the action as p2 finds it, with the parameters that p2's Eclipse touchpoint hands it.
	 * @return the returned status, as text.
	 */
	static String execute(Framework framework, String artifactDir, String licFile, String p2HomeDir) throws Exception {
		Bundle engine = bundle(framework, "org.eclipse.equinox.p2.engine"); //$NON-NLS-1$
		Object actionManager = engine.loadClass("org.eclipse.equinox.internal.p2.engine.ActionManager").getConstructor().newInstance(); //$NON-NLS-1$
		Object action = actionManager.getClass()
				.getMethod("getAction", String.class, engine.loadClass("org.eclipse.equinox.p2.metadata.VersionRange")) //$NON-NLS-1$ //$NON-NLS-2$
				.invoke(actionManager, ACTION_ID, null);

		Bundle fwAdmin = bundle(framework, "org.eclipse.equinox.frameworkadmin.equinox"); //$NON-NLS-1$
		Object admin = fwAdmin.loadClass("org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxFwAdminImpl").getConstructor().newInstance(); //$NON-NLS-1$
		Object manipulator = admin.getClass().getMethod("getManipulator").invoke(admin); //$NON-NLS-1$
		if (p2HomeDir != null) {
			Object configData = manipulator.getClass().getMethod("getConfigData").invoke(manipulator); //$NON-NLS-1$
			configData.getClass().getMethod("setProperty", String.class, String.class).invoke(configData, //$NON-NLS-1$
					Utils.LIC_P2HOME_PROP_NAME, p2HomeDir);
		}

		Map<String, Object> parameters = new HashMap<>();
		parameters.put("artifact.location", artifactDir); //$NON-NLS-1$
		parameters.put("manipulator", manipulator); //$NON-NLS-1$
		if (!licFile.isEmpty()) {
			parameters.put(Utils.PARAM_LUM_LIC_FILE, licFile);
		}
		return String.valueOf(action.getClass().getMethod("execute", Map.class).invoke(action, parameters)); //$NON-NLS-1$
	}

	static Bundle bundle(Framework framework, String symbolicName) {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException("Bundle not installed: " + symbolicName); //$NON-NLS-1$
	}

	private static String symbolicName(File entry) throws IOException {
		Manifest manifest = null;
		File manifestFile = new File(entry, JarFile.MANIFEST_NAME);
		if (manifestFile.isFile()) {
			try (InputStream in = new FileInputStream(manifestFile)) {
				manifest = new Manifest(in);
			}
		} else if (entry.isFile()) {
			try (JarFile jar = new JarFile(entry)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		return name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
	}
}
