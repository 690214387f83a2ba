/*
 * Runs the installLUMKit action through p2's ActionManager in an Equinox framework that is started
 * once for the class and shared by every test. Each test writes its license into a new artifact
 * folder and its nodelock file into a new p2 home dir. The tests then check the returned status
 * text and the files left behind: a permanent license goes above the nodelock's content, a trial
 * with an earlier record is appended, a trial without one changes nothing, and a missing license
 * parameter is an error.
 */
package com.ibm.cic.licensing.common.p2.lum.touchpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

/**
 * The action's jobs, run the way the example host runs them: in Equinox, found by p2's ActionManager.
 */
public class ProvisioningInstallLUMKitTest {

	/**
	 * A try-and-buy license with no NodelockLine, so its nodelock entry cannot come from the
	 * license file itself.
	 */
	private static final String TRIAL = "VendorID=v2\nProductID=5678\nProductName=Trial\nProductVersion=2.0\nTryAndBuy=true\n";

	/**
	 * Shared across tests, so each test must keep its files under its own temporary folder.
	 */
	private static Framework framework;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startFramework() throws Exception {
		// Installing and resolving every bundle on the class path is slow, so it runs once per
		// class rather than once per test.
		framework = InstallLUMKitExample.start();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Zero means no timeout: wait until the framework has fully stopped.
		framework.waitForStop(0);
	}

	/**
	 * Installs the license with the nodelock file's folder as p2 home dir.
	 */
	private String install(String license, File nodelock) throws Exception {
		File artifact = tmp.newFolder("artifact");
		Files.writeString(new File(artifact, "product.lic").toPath(), license);
		// The nodelock file's folder is passed as the p2 home dir, so the action reads and writes
		// there and not in the user's home.
		return InstallLUMKitExample.execute(framework, artifact.getPath(), "product.lic", nodelock.getParent());
	}

	/**
	 * @return a nodelock file holding one earlier entry, alone in a new p2 home dir.
	 */
	private File nodelock() throws Exception {
		File nodelock = new File(tmp.newFolder("p2"), "nodelock");
		Files.writeString(nodelock.toPath(), "earlier entry\n");
		return nodelock;
	}

	@Test
	public void permanentLicenseGoesAboveTheNodelockContent() throws Exception {
		File nodelock = nodelock();
		String status = install("VendorID=v1\nProductID=1234\nProductName=Perm\nProductVersion=1.0\n"
				+ "TryAndBuy=false\nNodelockLine=v1 1234 permanent\n", nodelock);
		assertTrue(status, status.contains("OK"));
		// The comment line is built from ProductName, ProductID and ProductVersion, then comes the
		// NodelockLine, then the earlier content.
		assertEquals(Arrays.asList("# Perm (ID 1234, version 1.0)", "v1 1234 permanent", "earlier entry"),
				Files.readAllLines(nodelock.toPath()));
	}

	@Test
	public void recordedTrialLineIsAppended() throws Exception {
		File nodelock = nodelock();
		// The key 5678_2.0 joins TRIAL's product ID and version.
		Files.writeString(new File(nodelock.getParentFile(), ".per").toPath(), "5678_2.0=v2 5678 recorded trial\n");
		install(TRIAL, nodelock);
		assertEquals(Arrays.asList("earlier entry", "# Trial (ID 5678, version 2.0)", "v2 5678 recorded trial"),
				Files.readAllLines(nodelock.toPath()));
	}

	@Test
	public void freshTrialIsRefusedAndLeavesNothing() throws Exception {
		File nodelock = nodelock();
		String status = install(TRIAL, nodelock);
		// Even with no enrollment, the status is expected to be OK.
		assertTrue(status, status.contains("OK"));
		assertEquals(List.of("earlier entry"), Files.readAllLines(nodelock.toPath()));
		// The p2 home dir must hold nothing but the nodelock file.
		assertEquals(List.of("nodelock"), Arrays.asList(nodelock.getParentFile().list()));
	}

	@Test
	public void missingLicenseParameterIsAnError() throws Exception {
		// An empty license file name leaves the parameter out, and the error status must name that
		// parameter.
		String status = InstallLUMKitExample.execute(framework, tmp.newFolder().getPath(), "", null);
		assertTrue(status, status.contains("ERROR") && status.contains(Utils.PARAM_LUM_LIC_FILE));
	}

	@Test
	public void copyFileContentsCopiesEveryChunk() throws Exception {
		byte[] data = new byte[2500];
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(data);
		File src = tmp.newFile();
		Files.write(src.toPath(), data);
		File dest = new File(tmp.getRoot(), "copy");
		// Calls copyFileContents on Utils as loaded by the installed bundle.
		Object copied = InstallLUMKitExample.bundle(framework, Utils.PLUGIN_ID).loadClass(Utils.class.getName())
				.getMethod("copyFileContents", File.class, File.class).invoke(null, src, dest);
		assertEquals(Boolean.TRUE, copied);
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
	}
}
