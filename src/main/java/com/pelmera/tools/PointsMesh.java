package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

// This class basically duplicates PointSpritesMesh, except for some extras for
// loading of a bucketeer PLY file
public class PointsMesh extends PointSpritesMesh 
{
	/**
	 * These fields hide the same-named ones of PointSpritesMesh. All methods here are overridden
	 * to use these copies, so the parent's buffers stay unset.
	 */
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
	 * Needs an exact match. A null input, from a file shorter than the header, throws
	 * NullPointerException.
	 */
	private void compareHeaderString(String filename, String input, String expected) throws Exception
	{
		if(input.compareTo( expected )!=0)
			throw new Exception("loadBucketeerFile_PLY: "+filename+" expecting: "+expected+", but got:"+input);		
	}
	
	/**
	 * Reads the asset twice. The first pass checks the text header, and the second reads the
	 * binary vertex data after it.
	 */
	public void loadBucketeerFile_PLY(Context context, String filename_PLY) throws Exception
	{	
		// Scan for some header strings before assuming the header has the correct structure
		InputStream is = context.getAssets().open(filename_PLY, AssetManager.ACCESS_STREAMING);
	        
		// ply, format, comment, element, 3 float properties, 3 uchar properties, end of header
		final int header_line_count = 11;
		String[] header_lines = new String[header_line_count];
		BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
		for(int i=0; i<header_lines.length; i++)
			header_lines[i] = br.readLine();
		br.close();
		is.close();

		final int hl_ply = 0;
		final int hl_format = 1;
		final int hl_element = 3;
		final int hl_prop_f_x = 4;
			final int hl_prop_f_y = 5;
			final int hl_prop_f_z = 6;
		final int hl_prop_u8_r = 7;
			final int hl_prop_u8_g = 8;
			final int hl_prop_u8_b = 9;

		if (header_lines[hl_ply].compareTo("ply")!=0)
			throw new Exception("loadBucketeerFile_PLY: "+filename_PLY+" does not start with 'ply', instead '"+header_lines[hl_ply]+"'");
		if (header_lines[hl_element].startsWith("element vertex ")==false)
			throw new Exception("loadBucketeerFile_PLY: "+filename_PLY+" element vertex expected!");		
			
		compareHeaderString(filename_PLY, header_lines[hl_format], "format binary_big_endian 1.0");
		compareHeaderString(filename_PLY, header_lines[hl_prop_f_x], "property float x");
			compareHeaderString(filename_PLY, header_lines[hl_prop_f_y], "property float y");
			compareHeaderString(filename_PLY, header_lines[hl_prop_f_z], "property float z");
		compareHeaderString(filename_PLY, header_lines[hl_prop_u8_r], "property uchar red");
			compareHeaderString(filename_PLY, header_lines[hl_prop_u8_g], "property uchar green");
			compareHeaderString(filename_PLY, header_lines[hl_prop_u8_b], "property uchar blue");
		
		// 15 is the length of "element vertex ", so "element vertex 5000" gives 5000. Any trailing
		// text makes parseInt throw.
		int vertices_count = Integer.parseInt(header_lines[hl_element].substring(15));

		// The header's length in bytes: each line plus its "\n" line end.
		int header_bytes = 0;
		for(int i=0; i<header_lines.length; i++)
			header_bytes += header_lines[i].getBytes().length + 1;
		
		this.setupArrays(vertices_count);

		// read in PLY file (skipping the header)
		DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getAssets().open(filename_PLY, AssetManager.ACCESS_STREAMING)));
		try
		{
			dis.skipBytes(header_bytes);
			for (int i=0; i<vertices_count; i++)
			{
				// DataInputStream reads big-endian, which matches the format line checked above.
				m_vertices[i*3+0] = dis.readFloat();
					m_vertices[i*3+1] = dis.readFloat();
					m_vertices[i*3+2] = dis.readFloat();

				// Each uchar in 0..255 is scaled to 0..1, so 128 becomes about 0.502. Alpha is always
				// 1.
				m_colors[i*4+0] = dis.readUnsignedByte()/255.0f;
					m_colors[i*4+1] = dis.readUnsignedByte()/255.0f;
					m_colors[i*4+2] = dis.readUnsignedByte()/255.0f;
					m_colors[i*4+3] = 1.0f;
			}
		}
		finally
		{
			dis.close();
		}
		
		this.convertArrays();
	}

	public int draw(GL10 gl, boolean appearing)
	{
		if (appearing)
			m_CurrentDrawCount++;
		
		return draw(gl, m_CurrentDrawCount);
	}

	public int draw(GL10 gl, int draw_count) 
	{
		m_CurrentDrawCount = draw_count;
		
		// Negative or too-large counts fall back to all vertices.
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
