/*
 * Checks the license reader, the nodelock reader and the nodelock path helper against small files
 * written into a temporary folder that is new for each test.
 */
package com.ibm.cic.licensing.lum.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.cic.licensing.common.util.LicUserUtils;

/**
 * The license and nodelock file rules that enrollment rests on.
 */
public class LicenseFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the path as a string, because the readers take file names.
	 */
	private String write(String content) throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), content);
		return file.getPath();
	}

	@Test
	public void licReaderReadsPermanentAndTrialLicenses() throws Exception {
		// The leading "# sample" line is a properties comment, so Properties.load skips it.
		LicData permanent = LicReader.getLicData(write("# sample\nVendorID=v1\nProductID=1234\nProductName=Perm\n"
				+ "ProductVersion=1.0\nTryAndBuy=false\nNodelockLine=v1 1234 permanent\n"));
		assertEquals("v1", permanent.getVendorID());
		assertEquals("1234", permanent.getProductId());
		assertEquals("1.0", permanent.getProductVersion());
		assertEquals("v1 1234 permanent", permanent.getNodelockLine());
		assertFalse(permanent.isTryAndBuy());
		assertEquals("# Perm (ID 1234, version 1.0)", permanent.toCommentLine());
		// A license with no ProductName or NodelockLine still reads, and TryAndBuy=true parses as
		// true.
		assertTrue(LicReader.getLicData(write("VendorID=v2\nProductID=5678\nTryAndBuy=true\n")).isTryAndBuy());
	}

	@Test
	public void nodelockReaderSkipsCommentsAndBlankLines() throws Exception {
		// The whitespace-only line is dropped because lines are trimmed before the blank check,
		// and the entries kept are the trimmed lines in file order.
		NodelockData data = NodelockReader.getNodelockData(write("# comment\n\nfirst entry\n  \n# other\nsecond entry\n"));
		List<String> lines = new ArrayList<>();
		for (NodelockData.NodelockEntry entry : data.getContent()) {
			lines.add(entry.getNodelockline());
		}
		assertEquals(List.of("first entry", "second entry"), lines);
	}

	@Test
	public void nodelockFileIsUnderP2HomeOrUserHome() {
		// A given p2 home dir is used as it is, and null falls back to the user.home property.
		assertEquals(new File("/opt/p2", "nodelock"), LicUserUtils.getRuntimeLumNodeLockFile("/opt/p2").toFile());
		assertEquals(new File(System.getProperty("user.home"), "nodelock"),
				LicUserUtils.getRuntimeLumNodeLockFile(null).toFile());
	}
}
