package com.ibm.cic.licensing.lum.enroll;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Writes license lines into a nodelock file.
 */
public class LicWriter {

	/**
	 * Adds the line at the end of the file, creating the file when it is missing.
	 */
	public static void append(String file, String line) {
		try {
			Files.writeString(Path.of(file), line + System.lineSeparator(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot append to " + file, e); //$NON-NLS-1$
		}
	}

	/**
	 * Puts the license's comment line and nodelock entry above the file's current content.
	 */
	public static void topInsert(String nodelockFile, LicData licdata) {
		Path path = Path.of(nodelockFile);
		try {
			String existing = Files.exists(path) ? Files.readString(path) : ""; //$NON-NLS-1$
			Files.writeString(path, licdata.toCommentLine() + System.lineSeparator() + licdata.getNodelockLine()
					+ System.lineSeparator() + existing);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write to " + nodelockFile, e); //$NON-NLS-1$
		}
	}
}
