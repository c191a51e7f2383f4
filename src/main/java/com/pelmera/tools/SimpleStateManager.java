package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps track of GL state to avoid redundant state changes
 */
public class SimpleStateManager
{
	/**
	 * Assumes the color array starts out enabled. Every GL_COLOR_ARRAY change must go through this
	 * class, or the cached state drifts from GL.
	 */
	private SimpleState m_CurrentState = new SimpleState();
	
	public void enableVerticesSuplyColors( GL10 gl )
    {
		if( !m_CurrentState.vertices_suply_colors )
		{
			m_CurrentState.vertices_suply_colors = true;
			// enable client-state color array
			gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
		}
    }
	
	public void disableVerticesSuplyColors( GL10 gl, ColorFloats color_for_all_vertices )
    {
		boolean changed = false;
		
		if( m_CurrentState.vertices_suply_colors )
		{
			m_CurrentState.vertices_suply_colors = false;
			// disable client-state color array
			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			changed = true;
		}

		// set a new color, only if not already set
		if( changed || (m_CurrentState.color_for_all_vertices.identical_color_parts(color_for_all_vertices)==false))
		{
			// The caller's object is stored itself, so changing it later makes the next comparison
			// treat it as already set.
			m_CurrentState.color_for_all_vertices = color_for_all_vertices;
			gl.glColor4f( m_CurrentState.color_for_all_vertices.red,
						  m_CurrentState.color_for_all_vertices.green,
						  m_CurrentState.color_for_all_vertices.blue,
						  m_CurrentState.color_for_all_vertices.alpha );
		}
    }

	//----- private -----
	
	private class SimpleState
	{
		// whether GL10.GL_COLOR_ARRAY is enabled
		boolean vertices_suply_colors = true;

		// color used for all vertices while the color array is disabled
		ColorFloats color_for_all_vertices = new ColorFloats( 1f, 1f, 1f, 1f ); // note: defaults to white
	}

}
