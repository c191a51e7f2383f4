/*
 * Replays recorded touch input, one comma-separated "label:value" event per line, from external
 * storage or an app asset. The constructor opens the reader and preloads the first event.
 * getEventFromPlayback hands out that event once game time reaches it, then reads ahead the next
 * one. The reader is closed when a line is missing or has fewer than five fields. Event times add
 * up as deltas from the start time, and positions are rescaled from 480x854 coordinates to the
 * current screen.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputPlayback
{

private BufferedReader m_BufferedFileReader = null;

public class SimpleEvent
{
	public float gametime_seconds;
	public float x_pos;
	public float y_pos;
	public int action;
}

private SimpleEvent m_NextEvent = null; // store next event to process when gametime is reached
private float m_LastEventTime = 0.0f;	// store game time of last event


private float m_ScreenWidthPixels = 854.0f;
private float m_ScreenHeightPixels = 480.0f;


/**
 * A null context reads the file from external storage with ".txt" appended; otherwise the asset
 * name is used as given. Any exception is only logged and leaves m_NextEvent null, so
 * noFurtherEventsLeft() reports true.
 */
public InputPlayback(Context context_if_to_be_loaded_from_assets, String filename, float start_game_time, int screenWidthPixels, int screenHeightPixels)
{

	try 
	{
		m_ScreenWidthPixels = screenWidthPixels;
		m_ScreenHeightPixels = screenHeightPixels;
		m_LastEventTime = start_game_time;
				
		if (context_if_to_be_loaded_from_assets == null)
		{
			File root = Environment.getExternalStorageDirectory();

			File inputfile = new File(root, filename + ".txt");
			m_BufferedFileReader = new BufferedReader(new FileReader(inputfile));
		}
		else
		{
			InputStream inputstream = context_if_to_be_loaded_from_assets.getAssets().open(filename, AssetManager.ACCESS_BUFFER);
			m_BufferedFileReader = new BufferedReader(new InputStreamReader(inputstream));
		}
		


		readNextEvent();
	} 
	catch (Exception e) 
	{
		Log.d("com.pelmera.misc", "InputPlayback() Exception:" + e.toString());
	}
}



private void readNextEvent() throws Exception
{
	String line = m_BufferedFileReader.readLine(); 
	if (line != null)
	{
		// Element 0 is ignored. Element 1 is a time delta added to a running total: a start of 10
		// with deltas 0.5 and 0.25 gives event times 10.5 and 10.75.
		String[] elements = line.split(","); // X,t,x,y,m
		if (elements.length >= 5)
		{
			m_NextEvent = new SimpleEvent();
			m_LastEventTime += Float.parseFloat(elements[1].split(":")[1].trim());  
			m_NextEvent.gametime_seconds = m_LastEventTime;
			m_NextEvent.x_pos = Float.parseFloat(elements[2].split(":")[1].trim());
			m_NextEvent.y_pos = Float.parseFloat(elements[3].split(":")[1].trim());
			m_NextEvent.action = Integer.parseInt(elements[4].split(":")[1].trim());
			// Recorded x is scaled over 480 and y over 854. For example, x=240 on an
			// 854-pixel-wide screen becomes 427.
			m_NextEvent.x_pos = (m_NextEvent.x_pos / 480.0f) * m_ScreenWidthPixels;
			m_NextEvent.y_pos = (m_NextEvent.y_pos / 854.0f) * m_ScreenHeightPixels;
		}
		else	
			m_NextEvent = null;
	}
	else	
		m_NextEvent = null;
	// Nothing further is read once the events end.
	if (m_NextEvent == null)
		m_BufferedFileReader.close();
}



public boolean noFurtherEventsLeft()
{
	return (m_NextEvent == null);
}



/**
 * Returns at most one due event per call, or null if none is due yet. Several overdue events come
 * out one per call on later calls.
 */
public SimpleEvent getEventFromPlayback(float current_gametime_seconds) throws Exception
{

	SimpleEvent current_event = null;
	if (m_NextEvent != null && current_gametime_seconds >= m_NextEvent.gametime_seconds)
	{
		current_event = m_NextEvent;
		readNextEvent();
	}
	
	return current_event;
}


}  // end of class
