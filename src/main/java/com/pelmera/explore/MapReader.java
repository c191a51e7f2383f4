package com.pelmera.explore;

import java.io.BufferedReader;
import java.io.IOException;

/** Base of the readers of the comma separated game files (explore_map.txt, explore_items.txt) */
public class MapReader {

	/** 1-based number of the line last read, counted again for each file; for error messages */
	static int file_line_counter = 0;
	/** text of the line last read; for error messages */
	static String file_line = null;

	private static BufferedReader m_CurrentReader = null;

	/**
	 * Reads the next line and splits it at each comma. Inner empty fields are kept, trailing ones
	 * dropped; a blank line gives one empty field. Returns null at the end of the file.
	 */
	static String[] readParts(BufferedReader reader) throws IOException {
		if (reader != m_CurrentReader) {
			m_CurrentReader = reader;
			file_line_counter = 0;
		}
		file_line = reader.readLine();
		if (file_line == null)
			return null;
		file_line_counter++;
		return file_line.split(",");
	}
}
