package com.ibm.cic.licensing.lum.enroll;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a nodelock file. Comment lines, which start with '#', and blank lines are not entries.
 */
public class NodelockReader {

	public static NodelockData getNodelockData(String file) {
		NodelockData data = new NodelockData();
		try {
			for (String line : Files.readAllLines(Path.of(file))) {
				String trimmed = line.trim();
				if (!trimmed.isEmpty() && !trimmed.startsWith("#")) { //$NON-NLS-1$
					data.getContent().add(new NodelockData.NodelockEntry(trimmed));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read nodelock file " + file, e); //$NON-NLS-1$
		}
		return data;
	}
}
