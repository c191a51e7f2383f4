package com.pelmera.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

/**
 * Keeps a list of strings in SharedPreferences under the keys key_pre_string+1 to
 * key_pre_string+count, with the count under count_string.
 */
public class AchievmentsStorage
{
	protected Vector<String> m_Achievments = new Vector<String>();
	protected Context m_Context = null;
	private SharedPreferences m_Prefs = null;
	private String m_CountString = null;
	private String m_KeyPreString = null;
	private int m_CurrentAchievment = 0;
	private LogOutput DebugLogOutput = null;
	
	// constructor
	public AchievmentsStorage(
    		Context context,
    		LogOutput DebugLog,
    		String sharedprefs_name,
    		String count_string,
    		String key_pre_string)// note: key has to be different than all other String keys for same application!
	{
		DebugLogOutput = DebugLog;
		m_Context = context;
		m_Prefs = m_Context.getSharedPreferences(sharedprefs_name, Context.MODE_PRIVATE);
		m_CountString = count_string;
		m_KeyPreString = key_pre_string;
		
		// A missing count reads as 0, so a new store loads nothing. Keys are 1-based: a count of 3
		// reads prefix+"1" to prefix+"3". A missing entry loads as "none".
		m_CurrentAchievment = m_Prefs.getInt(count_string, m_CurrentAchievment);
		int i;
		String Key, AchievmentData;
		for (i=1; i<=m_CurrentAchievment; i++)
		{
			Key = new String(key_pre_string+i);
			AchievmentData = m_Prefs.getString(Key, "none");
			m_Achievments.add(AchievmentData);
			DebugLogOutput.log(2, "AchievmentsManager found: "+Key+", containing: "+AchievmentData);
		}
	}
	
	/**
	 * Removes every key in this preferences file, including the count, and empties the in-memory
	 * list and counter with them.
	 */
	public void resetAndRemoveAllPreferences()
	{
		SharedPreferences.Editor edit = m_Prefs.edit();
		edit.clear(); // this REMOVES all preferences
		edit.commit();
		m_Achievments.clear();
		m_CurrentAchievment = 0;
	}
	
	public int getAchievmentsCount()
	{
		return m_Achievments.size();
	}
	
	/**
	 * Returns false only when duplicates are disallowed and an equal string is already held.
	 */
	protected boolean addAchievment(String typeAndData, boolean allowDuplicates)
	{
		if (!allowDuplicates)
		{
			// check if exists
			int i;
			for (i=0; i<m_Achievments.size(); i++)
			{
				if (m_Achievments.elementAt(i).compareTo(typeAndData) == 0)
				{
					return false; // is duplicate, did not add
				}
			}
		}
		
		// Incremented before the key is built, so the new entry takes the next 1-based slot.
		m_CurrentAchievment++;
		m_Achievments.add(typeAndData);
		
		// store it:
		SharedPreferences.Editor edit = m_Prefs.edit();
		String Key = new String(m_KeyPreString+m_CurrentAchievment);
		edit.putString(Key, typeAndData);
		
		// The entry and the new count are written in the same commit.
		edit.putInt(m_CountString, m_CurrentAchievment);
    	edit.commit();
		
		DebugLogOutput.log(1, "AchievmentsManager addAchievment: "+m_CurrentAchievment+", containing: "+typeAndData);

		return true;
	}
}
