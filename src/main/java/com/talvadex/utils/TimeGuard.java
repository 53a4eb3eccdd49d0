/*
 * Persists the last trusted date as a yyyy-MM-dd string in license-last-check.dat in the working
 * directory, and reads it back. Only the day is kept, so a loaded date is midnight of that day.
 */
package com.talvadex.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeGuard {

	private static final String TIME_FILE = "license-last-check.dat";
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

	private static final Logger log = LoggerFactory.getLogger(TimeGuard.class);

	public static void saveLastKnownDate(Date date) throws IOException {
		String content = FORMATTER.format(date);
		// CREATE together with TRUNCATE_EXISTING replaces any earlier content, so the file holds a
		// single date.
		Files.writeString(Path.of(TIME_FILE), content, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Returns null when the file is absent, disappears between the exists check and the read, or
	 * cannot be parsed, so callers see all three cases as no recorded date.
	 */
	public static Date loadLastKnownDate() {
		try {
			if (!Files.exists(Path.of(TIME_FILE)))
				return null;

			String content = Files.readString(Path.of(TIME_FILE));
			return FORMATTER.parse(content);
		} catch (NoSuchFileException e) {
			log.warn("filte time nout found on path license-last-check.dat");
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
