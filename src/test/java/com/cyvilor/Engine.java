/*
 * Reads the engine's log file, one call per line, so tests can take a line count as a mark and
 * later get only the lines added since.
 */
package com.cyvilor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads what reached the engine stand-in: the calls it appends to ENGINE_LOG. */
public class Engine {
	/**
	 * ENGINE_LOG must be set; without it, new File(null) throws when the class initializes.
	 */
	static final File LOG = new File(System.getenv("ENGINE_LOG"));

	static List<String> lines() {
		try {
			// A log that does not exist yet counts as no calls, so mark() returns 0.
			return LOG.exists() ? Files.readAllLines(LOG.toPath()) : new ArrayList<String>();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int mark() {
		return lines().size();
	}

	public static List<String> since(int mark) {
		List<String> all = lines();
		// The result is a view over a fresh read, taken from the mark to the end.
		return all.subList(mark, all.size());
	}
}
