/*
 * Picks stored entries at random, favouring those with larger weights; addEntry appends an entry
 * and adds its weight to the running total, which getRandomEntry then spends.
 */
package com.pelmera.tools;

import java.util.Vector;

public class WeightedRandomizer
{
	public
	class WeightedRandomizerEntry
	{
		public int weight;
		public int data;
		public int num;
	}

	protected Vector<WeightedRandomizerEntry> m_Entries = new Vector<WeightedRandomizerEntry>();
	protected int m_TotalWeight = 0;

	public
	void addEntry(int weight,
			int data)
	{
		WeightedRandomizerEntry newWRE = new WeightedRandomizerEntry();
		newWRE.weight = weight;
		newWRE.data = data;
		// num records the entry's position in insertion order.
		newWRE.num = m_Entries.size();
		
		m_Entries.add(newWRE);
		m_TotalWeight += weight;
	}
	
	public
	WeightedRandomizerEntry getRandomEntry()
	{
		int choice = Tools.randomInt(1, m_TotalWeight);
		
		int randomized_result = -1;
		
		// Walk through the entries, subtracting their weights until the choice is used up
		while(choice > 0)
		{
			// With weights 2 and 3 and choice 3: 3-2=1 stays positive, then 1-3=-2 stops,
			// returning entry 1.
			++randomized_result;
			
			choice -= m_Entries.elementAt(randomized_result).weight;
		}
		
		return m_Entries.elementAt(randomized_result);
	}
	
	public int
	size()
	{
		return m_Entries.size();
	}
};
