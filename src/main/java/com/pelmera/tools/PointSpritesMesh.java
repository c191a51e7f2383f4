package com.pelmera.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/*
* PointSpritesMesh
* 
* The PointSpritesMesh class sets up an empty object for a rendered mesh, to be filled 
* by sub classes or another method.
*
*/

public class PointSpritesMesh 
{
	public int m_PointSpriteVertexCount = 0;

	private int m_CurrentDrawCount = -1; // so that draw(gl, true) will draw 0 vertices in the beginning

	/*
	 * VertexBuffer containing all points of the vertices that have been set.
	 */
	public FloatBuffer vertexBuffer;
	
	/*
	 * FLOAT buffer for color values corresponding to the vertices in the vertexBuffer.
	 */
	protected FloatBuffer colorBuffer;

	/*
	 * Simple arrays, not for rendering, only for data structure. Converting these arrays into the Buffers
	 * just few lines below, for executing rendering.
	 */
	protected float[] m_vertices = null;
	protected float[] m_colors = null;

	/*
	 * Initializing vertices and colors. 
	 */
	protected void setupArrays(int vertexCount)
	{
		m_PointSpriteVertexCount = vertexCount;

		m_vertices = new float[m_PointSpriteVertexCount*3];
		m_colors = new float[m_PointSpriteVertexCount*4];
	}

	/*
	 * Converting the vertices and colors for the OpenGL Interface. 
	 */
	protected void convertArrays() 
	{
		// setting up the buffer for vertices
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(m_PointSpriteVertexCount * 3 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(m_vertices);
		vertexBuffer.position(0);

		// setting up the buffer for colors
		byteBuf = ByteBuffer.allocateDirect(m_PointSpriteVertexCount * 4 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		colorBuffer = byteBuf.asFloatBuffer();
		colorBuffer.put(m_colors);
		colorBuffer.position(0);
	}

	/**
	 * With appearing true, each call draws one vertex more. The first call moves -1 to 0.
	 */
	public int draw(GL10 gl, boolean appearing)
	{
		if (appearing)
			m_CurrentDrawCount++;
		
		return draw(gl, m_CurrentDrawCount);
	}

	public int draw(GL10 gl, int draw_count) 
	{
		m_CurrentDrawCount = draw_count;
		
		// Negative or too-large counts are replaced by the full vertex count. A first draw(gl,
		// false) therefore draws every point.
		if (m_CurrentDrawCount<0 || m_CurrentDrawCount>vertexBuffer.capacity()/3) 
			m_CurrentDrawCount=vertexBuffer.capacity()/3;
		
		colorBuffer.position(0);
		vertexBuffer.position(0);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glDrawArrays( GL10.GL_POINTS, 0, m_CurrentDrawCount);
		
		return m_CurrentDrawCount;
	}
}
