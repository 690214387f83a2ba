package com.ibm.cic.licensing.lum.enroll;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a nodelock file, in file order, read by {@link NodelockReader}.
 */
public class NodelockData {

	private final List<NodelockEntry> content = new ArrayList<>();

	public List<NodelockEntry> getContent() {
		return content;
	}

	/**
	 * One nodelock line.
	 */
	public static class NodelockEntry {

		private final String nodelockline;

		NodelockEntry(String nodelockline) {
			this.nodelockline = nodelockline;
		}

		public String getNodelockline() {
			return nodelockline;
		}
	}
}
