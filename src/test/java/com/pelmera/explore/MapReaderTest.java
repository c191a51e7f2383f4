package com.pelmera.explore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class MapReaderTest {

	private static BufferedReader reader(String text) {
		return new BufferedReader(new StringReader(text));
	}

	@Test
	public void splitsLinesAsItemsAndMapLogicReadThem() throws Exception {
		BufferedReader map = reader("explore,mapversion,1\n\nmapfield,0,0,floor,,ceiling,c,0,0,1,1\nitem,cheap gold,3,,\n");
		assertArrayEquals(new String[] {"explore", "mapversion", "1"}, MapReader.readParts(map));
		// a blank line is passed over by every caller's parts[0] check
		assertArrayEquals(new String[] {""}, MapReader.readParts(map));
		assertEquals(2, MapReader.file_line_counter);
		// inner empty fields stay: MapField skips a key whose value is empty
		assertArrayEquals(new String[] {"mapfield", "0", "0", "floor", "", "ceiling", "c", "0", "0", "1", "1"}, MapReader.readParts(map));
		// fields keep their spaces; trailing empty fields are dropped
		assertArrayEquals(new String[] {"item", "cheap gold", "3"}, MapReader.readParts(map));
		assertEquals(4, MapReader.file_line_counter);
		assertEquals("item,cheap gold,3,,", MapReader.file_line);
		assertNull(MapReader.readParts(map));

		// the next file counts its lines from 1 again
		MapReader.readParts(reader("explore,itemversion,1\n"));
		assertEquals(1, MapReader.file_line_counter);
	}
}
