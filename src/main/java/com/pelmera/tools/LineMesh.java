/*
 * A BasicMesh drawn as GL_LINES. setupArraysLines must be called first to reserve storage. Each
 * addLine then appends two vertices and two indices.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class LineMesh extends BasicMesh
{

public LineMesh(LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities)
{
	super(DEBUGLOG_to_use, phoneAbilities);
}


public void setupArraysLines(int lineCount)
{
	setupArrays(lineCount, 2, 2);
	m_RenderPrimitiveType = GL10.GL_LINES;
}


public void addLine(Coords pos1, Coords pos2) throws Exception
{
	// Needs two free vertex slots. The message reports the capacity in lines, which is the vertex
	// count divided by 2.
	if (m_currentVertex > m_vertices_count - 2)
		throw new Exception("LineMesh: Can't call addLine(), not enough Vertices reserved by SetupArray(): " + m_vertices_count/2);

	
	final int firstVertex = m_currentVertex;
	
	// Vertices are packed as three floats (x, y, z) each.
	vertices[m_currentVertex * 3 + 0] = pos1.x;		// x
	vertices[m_currentVertex * 3 + 1] = pos1.y;		// y
	vertices[m_currentVertex * 3 + 2] = pos1.z;		// z
	m_currentVertex++;
	
	vertices[m_currentVertex * 3 + 0] = pos2.x;		// x
	vertices[m_currentVertex * 3 + 1] = pos2.y;		// y
	vertices[m_currentVertex * 3 + 2] = pos2.z;		// z

	m_currentVertex++;
	
	
	indices[m_currentIndex] = (short)(firstVertex + 0);
	m_currentIndex++;
	indices[m_currentIndex] = (short)(firstVertex + 1);
	m_currentIndex++;
}



}
