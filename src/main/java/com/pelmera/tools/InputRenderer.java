/*
 * Shows touch releases as shrinking circles that fade in. addNewEvent records only ACTION_UP
 * events. Each frame, draw appends circle triangles to the caller's mesh and drops events older
 * than the duration.
 */
package com.pelmera.tools;

import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class InputRenderer
{

private final int EVENT_VIS_TRI_COUNT = 16;	// number of outline triangles
private float EVENT_VIS_DURATION = 0.2f;	// total time visible
private float EVENT_VIS_RADIUS = 20.0f;		// start radius, shrinks to zero over the duration

private class SimpleEvent
{
	public float gametime_seconds;
	public float x_pos;
	public float y_pos;
}

private Vector<SimpleEvent> m_TouchEvents = new Vector<SimpleEvent>();


public InputRenderer(float radius, float duration)
{
	EVENT_VIS_RADIUS = radius;
	EVENT_VIS_DURATION = duration;
}


/**
 * Every action other than ACTION_UP is ignored.
 */
public void addNewEvent(float gametime_seconds, float x_pos, float y_pos, int event_action)
{

	if (event_action == MotionEvent.ACTION_UP)
	{
		SimpleEvent newEvent = new SimpleEvent();
		newEvent.gametime_seconds = gametime_seconds;
		newEvent.x_pos = x_pos;
		newEvent.y_pos = y_pos;
		m_TouchEvents.add(newEvent);
	}
}


public void draw(GL10 gl, float gametime_seconds, BasicMesh dynamic_gui_mesh) throws Exception
{

	// loop over registered events
	for (int i=0; i<m_TouchEvents.size(); i++)
	{
		SimpleEvent event = m_TouchEvents.elementAt(i);
		
		// For example, with radius 20 and duration 0.2, an event 0.05 s old gives 0.25 of the
		// duration, a radius of 15 and a centre alpha of 0.25.
		float duration = gametime_seconds - event.gametime_seconds;
		if (duration < EVENT_VIS_DURATION)		// draw event
		{
			float duration_percentage = duration / EVENT_VIS_DURATION;
			float radius = EVENT_VIS_RADIUS * (1.0f - duration_percentage);
			
			ColorFloats center_col = new ColorFloats(1.0f, 1.0f, 1.0f, duration_percentage);
			ColorFloats outer_col = new ColorFloats(0.75f, 0.75f, 0.75f, 0.75f*duration_percentage);
			
			Coords center_pos = new Coords(event.x_pos, event.y_pos, 0.0f);
			
			dynamic_gui_mesh.addTriangledCircle_colored(EVENT_VIS_TRI_COUNT, center_pos, radius, 0.0f, 360.0f, center_col, outer_col);
		}
		else	// remove event
		{
			m_TouchEvents.remove(i);
			// Stepping back makes sure the element that shifted into slot i is not skipped.
			i--;
		}
	}
}

}  // end of class
