package com.ibm.cic.licensing.lum.enroll;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads a LUM license file, a properties file, into a {@link LicData}.
 */
public class LicReader {

	public static LicData getLicData(String licFile) {
		Properties props = new Properties();
		try (Reader reader = new FileReader(licFile)) {
			props.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read license file " + licFile, e); //$NON-NLS-1$
		}
		return new LicData(props);
	}
}
