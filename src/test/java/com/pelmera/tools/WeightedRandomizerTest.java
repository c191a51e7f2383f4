/*
 * Checks that the weighted randomizer picks entries in proportion to their weights. Three entries
 * with weights 1, 0 and 3 are drawn 4000 times from a fixed seed, and each pick is counted by its
 * num.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeightedRandomizerTest {

	@Test
	public void entriesAreDrawnInProportionToTheirWeightAndNeverWithWeightZero() {
		WeightedRandomizer randomizer = new WeightedRandomizer();
		// The first argument is the weight. Entries are numbered 0, 1, 2 in the order added, and
		// data is the second argument.
		randomizer.addEntry(1, 10);
		randomizer.addEntry(0, 20);
		randomizer.addEntry(3, 30);
		// The fixed seed makes the 4000 draws the same on every run.
		Tools.setupRandomSeed(7);
		int[] drawn = new int[3];
		for (int i = 0; i < 4000; i++) {
			WeightedRandomizer.WeightedRandomizerEntry entry = randomizer.getRandomEntry();
			assertEquals(entry.data, 10 * (entry.num + 1));
			drawn[entry.num]++;
		}
		// Weights 1 : 0 : 3 out of a total of 4 give about 1000, 0 and 3000 in 4000 draws, each
		// within 100.
		assertEquals(1000, drawn[0], 100);
		assertEquals(0, drawn[1]);
		assertEquals(3000, drawn[2], 100);
	}
}
