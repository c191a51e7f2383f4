/*
 * Reports errors to the Android log, an optional LogOutput and, for the three-argument form, a
 * long toast; each report is made by constructing an instance. Context, tag and LogOutput are
 * static, so the context constructor must run first, and every later instance uses what it set.
 */
package com.pelmera.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ErrorOutput 
{
	static Context m_Context=null;
	static String m_PackageName=null;
	static LogOutput DebugLogOutput=null;

	public static void setLogOutput(LogOutput debugLogOutput)
	{
		DebugLogOutput=debugLogOutput;
	}

	public ErrorOutput(Context context,LogOutput debugLogOutput,String packageName)
	{
		DebugLogOutput=debugLogOutput;
		m_Context=context;
		m_PackageName=packageName;
	}
	
	public ErrorOutput(Exception e)
	{
		if(DebugLogOutput!=null)
		{
			DebugLogOutput.addToLogLines("ERROROUTPUT: Exception: "+e);
		}
		Log.e(m_PackageName,"Exception:",e);
	}

	public ErrorOutput(final String sourceName,final String Message)
	{
		if(DebugLogOutput!=null)
		{
			DebugLogOutput.addToLogLines("ERROROUTPUT: "+sourceName+" "+Message);
		}
		Log.e(m_PackageName,sourceName+" "+Message);
	}

	
	public ErrorOutput(final String sourceName,final String Message,Exception e)
	{
		if(e!=null)
		{
			String stack_trace_lines="";
			
			if(DebugLogOutput!=null)
			{
				// Stack frames are formatted only when a LogOutput exists, since the Android log
				// gets the exception object itself and prints its trace.
				for (StackTraceElement trace : e.getStackTrace())
				{
					stack_trace_lines=stack_trace_lines+"\n at " + trace.getClassName() + "." + trace.getMethodName() + " (" + trace.getFileName() + ":" + trace.getLineNumber()+")";
				}
				DebugLogOutput.addToLogLines("ERROROUTPUT: "+sourceName+" "+Message+"\nException: "+e.toString()+"\nMessage: "+e.getMessage()+stack_trace_lines );
			}
			
			Log.e(m_PackageName,sourceName+" "+Message,e);
			
			// Any exception from building or showing the toast is swallowed, so the report never
			// throws from here.
			try{Toast.makeText(m_Context,sourceName+" "+Message+":"+e, Toast.LENGTH_LONG).show();}catch(Exception e2){}
		}
		else
		{
			if(DebugLogOutput!=null)
			{
				DebugLogOutput.addToLogLines("ERROROUTPUT: "+sourceName+" "+Message);
			}
			Log.e(m_PackageName,sourceName+" "+Message);
			
			try{Toast.makeText(m_Context,sourceName+" "+Message, Toast.LENGTH_LONG).show();}catch(Exception e2){}
		}
	}
}
