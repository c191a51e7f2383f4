/*
 * A logger that filters messages by a numeric level and writes them to the Android log under the
 * package name. It also remembers the latest message and can collect lines in memory. Collecting
 * starts with storeLogLines_sendEmailWhenLeaving and ends with
 * openEmailIntent_toSendStoredLogLines, which builds the text and passes it to
 * Tools.sendEmailViaIntent. Category overloads look up a base level that must first be registered
 * with setCategoryLogLevel. Unboxing the null result for an unknown category throws
 * NullPointerException.
 */
package com.pelmera.tools;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class LogOutput extends LogOutputInterface
{
	
/**
 * Static, so it is shared by all instances, and each constructor overwrites it.
 */
static String m_PackageName = null; 

/**
 * Consecutive identical messages collapse into one entry with a repeat count.
 */
private class LogLineEntry
{
	LogLineEntry(String log_message)
	{
		log_line = log_message;
	}
	int count = 1; 
	String log_line = null;
}
	
private HashMap<String, Integer> m_Categories = new HashMap<String, Integer>();
/**
 * A message is logged only when its priority is at most this level.
 */
int DEBUGLOG_LEVEL = 1;	
/**
 * Null while collection is off; addToLogLines then does nothing.
 */
private Vector<LogLineEntry> m_LogLines = null;
private String m_LatestLogLine = "";

// ----------------------------------------------------------------------------------------

public LogOutput(String packageName)
{
	m_PackageName = packageName;
}


public String getLatestLogLine()
{
	return m_LatestLogLine;
}


public void setCategoryLogLevel(String category, int level)
{
	m_Categories.put(category, level);
	addToLogLines("setCategoryLogLevel for : " + category + " to: " + level);
}

public void setCurrentLogLevel(int logLevel_to_use)
{
	DEBUGLOG_LEVEL = logLevel_to_use;
	addToLogLines("setCurrentLogLevel to: " + logLevel_to_use);
}



public boolean isCurrentLogLevelAtleast(int logllevel_to_use)
{
	return DEBUGLOG_LEVEL >= logllevel_to_use ;
}


public void storeLogLines_sendEmailWhenLeaving()
{
	m_LogLines = new Vector<LogLineEntry>();
	addToLogLines("LogOutput for App: " + m_PackageName + " (Log Level: " + DEBUGLOG_LEVEL + ")");
	log(-1, "LogOutput: Will be sending email when leaving!");
}

public void openEmailIntent_toSendStoredLogLines(Context context)
{
	if (m_LogLines != null)
	{
		Vector<LogLineEntry> LogLinesCopy = m_LogLines;
		// Detaching the list first keeps the following log message out of the email.
		m_LogLines = null;		// stop logging to be safe
		
		log(-1, "LogOutput.openEmailIntent() ...SendStoredLogLines!");
				
		// The count is of collapsed entries, not of every logged message.
		String email_content = new String(LogLinesCopy.size() + " lines ");
		for (LogLineEntry log_line_entry : LogLinesCopy)
		{
			if (log_line_entry.count > 1)
				email_content = email_content + log_line_entry.log_line + " (LOGGED " + log_line_entry.count + " TIMES)\n";
			else
				email_content = email_content + log_line_entry.log_line + "\n";
				
		}
		
		log(1, "outputting logline email_content has size of " + email_content.length());
			
		// The subject uses the third dot-separated segment of the package name, so that name needs
		// at least three segments.
		Tools.sendEmailViaIntent(context,
				"Send Debug-Info Email to the developer via ...",
				"debug@devstudio.example",
				"debug-info for " + m_PackageName.split("\\.")[2],
				email_content); 
	}
	else
		log(1, "LogOutput.openEmailIntent() no LogLines!");
}




public void addToLogLines(String log_message)
{
	if (m_LogLines != null)
	{
		int last_one = m_LogLines.size() - 1;
		// For example, logging "A", "A", "B" stores "A" with count 2, then "B".
		if (last_one >= 0 && m_LogLines.elementAt(last_one).log_line.equals(log_message))
		{
			m_LogLines.elementAt(last_one).count ++;
		}
		else
			m_LogLines.add(new LogLineEntry(log_message));
	}
}




	
@Override
public void log(int log_level_priority, String message)
{
	if (log_level_priority <= DEBUGLOG_LEVEL)
	{
		addToLogLines(message);
		m_LatestLogLine = message;
		Log.d(m_PackageName, "[" + log_level_priority + "] " + message);
	}
}



/**
 * Nothing is logged when the global level is 0 or below, whatever the category's level.
 */
public void log(String category, String message)
{
	if (DEBUGLOG_LEVEL > 0)
	{
		log(m_Categories.get(category).intValue(), 
			"[" + category + "] " + message);
	}
}

public void log(String category, int additional_level, String message)
{
	if (DEBUGLOG_LEVEL > 0)
	{
		// An additional_level of 1 keeps the category's base level, and each step above adds one.
		// For example, base 2 with 3 gives priority 4.
		log(m_Categories.get(category).intValue() + (additional_level-1), 
			"[" + category + "] " + message);
	}
}


	
@Override
public void error(String sourceName, String Message, Exception e)
{
	// Delegates to a new ErrorOutput and does not keep the object.
	new ErrorOutput(sourceName, Message, e);
}





	
} // end of class
