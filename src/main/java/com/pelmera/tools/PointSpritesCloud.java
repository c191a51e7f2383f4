package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/*
 * PointSpritesCloud
 * 
 * Two tools for PointSprites are provided:
 * - Initialize and preparing a point cloud whose drawing can be animated, for example
 *   for making points slowly appear in the View.
 * - Preset of point clouds for some quick fractal animations.
 * 
 */

public class PointSpritesCloud extends PointSpritesMesh
{
	private HSLcolor m_ColorRangeStart = null;
	private HSLcolor m_ColorRangeArea = null;
	private HSLcolor m_ColorInBetween = new HSLcolor();
	
	/**
	 * Starts at -1 so that the first drawAnimated() increments it to 0.
	 */
	private int m_DrawIndex = -1;
	private int m_DrawCount = 0;
	
	/**
	 * Takes the color range as start and end, and stores it as start plus a difference for
	 * randomizeColorInRange.
	 */
	public PointSpritesCloud(int points_count, HSLcolor colorRangeStart, HSLcolor colorRangeEnd) 
	{
		super();
		
		setupArrays(points_count);
		
		m_ColorRangeStart = colorRangeStart;
		// The range is kept as end minus start so that a random factor scales it back into place.
		// For example, hue 0.2 to 0.5 gives an area of 0.3, and a factor of 0.5 gives 0.35.
		m_ColorRangeArea = new HSLcolor(colorRangeEnd.h-colorRangeStart.h, colorRangeEnd.s-colorRangeStart.s, colorRangeEnd.l-colorRangeStart.l);
	}
	 
	public void createBox(Vector3D boundingBox_lowerEdge, Vector3D boundingBox_size)
	{
		for(int i=0; i<m_PointSpriteVertexCount; i++)
		{
			m_vertices[i*3+0] = boundingBox_lowerEdge.x + boundingBox_size.x * Tools.random(); 
			m_vertices[i*3+1] = boundingBox_lowerEdge.y + boundingBox_size.y * Tools.random(); 
			m_vertices[i*3+2] = boundingBox_lowerEdge.z + boundingBox_size.z * Tools.random(); 

			randomizeColorInRange(i);
		}
		
		convertArrays();
	}

	public void createPeterDeJongAttractor3D(Vector3D boundingBox_lowerEdge, Vector3D boundingBox_size)
	{
		float[] coefficients = new float[9];
		for(int c=0; c<9; c++)
			coefficients[c] = Tools.random()*2.0f*Tools.PI - Tools.PI; // interval -pi -> +pi (negative to positive)
		
		float new_x;
		float new_y;
		float new_z;
		float old_x = 0f;
		float old_y = 0f;
		float old_z = 0f;

		// Each point is computed from the previous one, so the points must be produced in order.
		// The first point is computed from the origin.
		for(int i=0; i<m_PointSpriteVertexCount; i++)
		{
			// calculate the new point
			new_x = (float)(Math.cos(coefficients[0]*old_x) + Math.sin(coefficients[1]*old_y) - Math.sin(coefficients[2]*old_z));
			new_y = (float)(Math.sin(coefficients[3]*old_x) - Math.cos(coefficients[4]*old_y) + Math.sin(coefficients[5]*old_z));
			new_z = (float)(-Math.cos(coefficients[6]*old_x) + Math.cos(coefficients[7]*old_y) + Math.cos(coefficients[8]*old_z));
			
			// map the range -3 -> +3 into the bounding box
			m_vertices[i*3+0] = boundingBox_lowerEdge.x + boundingBox_size.x * ((3f + new_x)/6.0f);
			// Each coordinate is a sum of three sin/cos terms, so it stays within -3..+3. A value
			// of -3 lands on the lower edge and +3 lands on the lower edge plus the size.
			m_vertices[i*3+1] = boundingBox_lowerEdge.y + boundingBox_size.y * ((3f + new_y)/6.0f);
			m_vertices[i*3+2] = boundingBox_lowerEdge.z + boundingBox_size.z * ((3f + new_z)/6.0f);
			
			randomizeColorInRange(i);
	
			// Swap old_XYZ and new_XYZ
			old_x = new_x;
			old_y = new_y;
			old_z = new_z;
		}

		convertArrays();
	}
	
	/**
	 * Overwrites the shared m_ColorInBetween on every call.
	 */
	private void randomizeColorInRange(int i)
	{
		m_ColorInBetween.h = m_ColorRangeStart.h + m_ColorRangeArea.h * Tools.random();
		m_ColorInBetween.s = m_ColorRangeStart.s + m_ColorRangeArea.s * Tools.random();
		m_ColorInBetween.l = m_ColorRangeStart.l + m_ColorRangeArea.l * Tools.random();

		convertHSLtoRGB_addingIntoColorArray(m_ColorInBetween, i);
	}
	private void convertHSLtoRGB_addingIntoColorArray(HSLcolor hslColor, int i)
	{
		ColorFloats color = hslColor.convertToRGB();
		
		m_colors[i*4+0] = color.red;
		m_colors[i*4+1] = color.green;
		m_colors[i*4+2] = color.blue;
		m_colors[i*4+3] = color.alpha;
	}
	
	// Draws a moving span of the points, growing slowly towards a quarter of all points
	public int drawAnimated(GL10 gl)
	{
		float draw_span_sizepercentage = 0.25f;
		
		m_DrawIndex++;
		while(m_DrawIndex>=m_PointSpriteVertexCount) m_DrawIndex -= m_PointSpriteVertexCount;
		 
		// The end is clamped to the last index, so the span shrinks near the end. With 1000 points
		// and index 900, the end would be 1150, is clamped to 999, and the count is 99.
		int draw_end = m_DrawIndex + (int)(draw_span_sizepercentage*m_PointSpriteVertexCount);
		while(draw_end>=m_PointSpriteVertexCount) draw_end = m_PointSpriteVertexCount-1;
		
		int draw_count = draw_end - m_DrawIndex;

		// processing ease in/out and warp around section
		if(m_DrawCount>draw_count)
			m_DrawCount = draw_count;
		else if(m_DrawCount<draw_count)
			m_DrawCount += (int)(m_PointSpriteVertexCount*0.005f)+1; // entering ease-in phase +ca.0.5%

		// Rewound because the pointers are taken from each buffer's current position.
		colorBuffer.position(0);
		vertexBuffer.position(0);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glDrawArrays( GL10.GL_POINTS, m_DrawIndex, m_DrawCount );
		
		return m_DrawCount;
	}
}
