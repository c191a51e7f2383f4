/*
 * Appends GUI geometry (textured triangles and quads, tiled and rotated squares, dotted lines and
 * rings) into the vertex, UV, colour and index arrays held by BasicMesh. Each add method checks
 * that enough vertices remain below m_vertices_count. It then writes positions at vertex*3, UVs at
 * vertex*2 and colours at vertex*4, and appends entries at m_currentIndex, so SetupArray must size
 * the arrays before any add call. Quads use four vertices, ordered top-left, top-right,
 * bottom-left, bottom-right, plus six indices; triangles use three of each. The larger shapes are
 * repeated addQuad calls followed by addColorForLastQuad, and swap_yz_lastNverts can rewrite
 * vertices already added.
 */
package com.pelmera.tools;

import android.util.FloatMath;

/**
 * Declares no fields of its own. Every method reads and advances the cursors m_currentVertex and
 * m_currentIndex inherited from BasicMesh, so shapes land in the arrays in the order the calls are
 * made.
 */
public class GuiMesh extends BasicMesh {
	public GuiMesh(LogOutput DEBUGLOG_to_use, PhoneAbilities PhoneAbilities_to_ask_from) {
		super(DEBUGLOG_to_use, PhoneAbilities_to_ask_from);
	}
	
	/**
	 * Divides the reserved vertex capacity by VERTICES_PER_QUAD, not the number of vertices
	 * written so far, because the add methods treat m_vertices_count as their limit. Integer
	 * division drops any remainder, and triangles in the same mesh use up that capacity too.
	 */
	public int getQuadCount() { return (m_vertices_count/VERTICES_PER_QUAD); }
	
	
	/**
	 * Copies each Coords and UvCoords field into the float overload and repeats gray_shade as red,
	 * green and blue. All three vertices therefore get the same grey with the given alpha.
	 */
	public void addTriangleFace_textured(Coords pos1, UvCoords uv1, Coords pos2, UvCoords uv2, Coords pos3, UvCoords uv3, byte gray_shade, byte alpha) throws Exception
	{
		addTriangleFace_textured(pos1.x, pos1.y, pos1.z, uv1.u, uv1.v,
				                   pos2.x, pos2.y, pos2.z, uv2.u, uv2.v,
				                   pos3.x, pos3.y, pos3.z, uv3.u, uv3.v, gray_shade, gray_shade, gray_shade, alpha);
	}
	/**
	 * Writes one triangle whose three vertices share one RGBA colour. It fills the positions
	 * first, then rewinds m_currentVertex by 3 to fill the UVs of the same vertices, then rewinds
	 * again for the colours. The cursor ends exactly three past where it started.
	 */
	public void addTriangleFace_textured(float
		                   pos1_x, float pos1_y, float pos1_z, float uv1_u, float uv1_v,
		                   float pos2_x, float pos2_y, float pos2_z, float uv2_u, float uv2_v,
                           float pos3_x, float pos3_y, float pos3_z, float uv3_u, float uv3_v, byte red, byte green, byte blue, byte alpha) throws Exception
	{
		// Needs three free vertices: with 9 reserved, a cursor of 6 passes and 7 throws. Nothing
		// has been written when it throws.
		if (m_currentVertex > m_vertices_count-3) throw new Exception("GuiMesh: Can't call addTriangleFace_textured(), not enough Triangles reserved by SetupArray(): "+(m_vertices_count/3));
		//3xup's - vertices
		int firstVertex = m_currentVertex;
		// firstVertex, saved just above, keeps the starting vertex so the index entries still
		// point at these three vertices after the cursor moves on.
		vertices[m_currentVertex*3+0] = pos1_x;   vertices[m_currentVertex*3+1] = pos1_y;   vertices[m_currentVertex*3+2] = pos1_z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = pos2_x;   vertices[m_currentVertex*3+1] = pos2_y;   vertices[m_currentVertex*3+2] = pos2_z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = pos3_x;   vertices[m_currentVertex*3+1] = pos3_y;   vertices[m_currentVertex*3+2] = pos3_z;   m_currentVertex++;
		
		//3xup's - UVs
		m_UvBufferUsed = true;
		// Returns to the first of the three vertices; without this the UVs would land in the slots
		// of the next shape.
		m_currentVertex-=3;
		uvCoords[m_currentVertex*2+0] = uv1_u;       uvCoords[m_currentVertex*2+1] = uv1_v;           m_currentVertex++;
		uvCoords[m_currentVertex*2+0] = uv2_u;       uvCoords[m_currentVertex*2+1] = uv2_v;           m_currentVertex++;
		uvCoords[m_currentVertex*2+0] = uv3_u;       uvCoords[m_currentVertex*2+1] = uv3_v;           m_currentVertex++;
		
		//3xup's - colors
		m_ColorBufferUsed = true;
		m_currentVertex-=3;
		// Four bytes per vertex, in r, g, b, a order.
		colors[m_currentVertex*4+0] = red;     colors[m_currentVertex*4+1] = green;     colors[m_currentVertex*4+2] = blue;     colors[m_currentVertex*4+3] = alpha;  m_currentVertex++;
		colors[m_currentVertex*4+0] = red;     colors[m_currentVertex*4+1] = green;     colors[m_currentVertex*4+2] = blue;     colors[m_currentVertex*4+3] = alpha;  m_currentVertex++;
		colors[m_currentVertex*4+0] = red;     colors[m_currentVertex*4+1] = green;     colors[m_currentVertex*4+2] = blue;     colors[m_currentVertex*4+3] = alpha;  m_currentVertex++;

		// Each index is a vertex number cast to short, so it keeps its value only while the vertex
		// number stays below 32768.
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
	}
	/**
	 * Same layout as the colour overload, but every colour byte is -1. That is the bit pattern
	 * 0xFF, which reads as 255 when the byte is treated as unsigned, giving full white and full
	 * opacity in that reading.
	 */
	public void addTriangleFace_textured(Coords pos1, UvCoords uv1, Coords pos2, UvCoords uv2, Coords pos3, UvCoords uv3) throws Exception
	{
		// Same three-vertex capacity check as the overload above; the arrays are untouched if it
		// throws.
		if (m_currentVertex > m_vertices_count-3) throw new Exception("GuiMesh: Can't call addTriangleFace_textured(), not enough Triangles reserved by SetupArray(): "+(m_vertices_count/3));
		//3xup's - vertices
		int firstVertex = m_currentVertex;
		vertices[m_currentVertex*3+0] = pos1.x;   vertices[m_currentVertex*3+1] = pos1.y;   vertices[m_currentVertex*3+2] = pos1.z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = pos2.x;   vertices[m_currentVertex*3+1] = pos2.y;   vertices[m_currentVertex*3+2] = pos2.z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = pos3.x;   vertices[m_currentVertex*3+1] = pos3.y;   vertices[m_currentVertex*3+2] = pos3.z;   m_currentVertex++;
		
		//3xup's - UVs
		m_UvBufferUsed = true;
		m_currentVertex-=3;
		uvCoords[m_currentVertex*2+0] = uv1.u;       uvCoords[m_currentVertex*2+1] = uv1.v;           m_currentVertex++;
		uvCoords[m_currentVertex*2+0] = uv2.u;       uvCoords[m_currentVertex*2+1] = uv2.v;           m_currentVertex++;
		uvCoords[m_currentVertex*2+0] = uv3.u;       uvCoords[m_currentVertex*2+1] = uv3.v;           m_currentVertex++;
		
		//3xup's - colors
		m_ColorBufferUsed = true;
		m_currentVertex-=3;
		colors[m_currentVertex*4+0] = -1;     colors[m_currentVertex*4+1] = -1;     colors[m_currentVertex*4+2] = -1;     colors[m_currentVertex*4+3] = -1;  m_currentVertex++;
		colors[m_currentVertex*4+0] = -1;     colors[m_currentVertex*4+1] = -1;     colors[m_currentVertex*4+2] = -1;     colors[m_currentVertex*4+3] = -1;  m_currentVertex++;
		colors[m_currentVertex*4+0] = -1;     colors[m_currentVertex*4+1] = -1;     colors[m_currentVertex*4+2] = -1;     colors[m_currentVertex*4+3] = -1;  m_currentVertex++;

		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
	}

	/**
	 * Adds an axis-aligned rectangle at depth Z with positions and indices only. It writes no UVs
	 * or colours and sets neither used flag, so those vertices keep whatever the UV and colour
	 * arrays already hold at their slots.
	 */
	public void addQuad_plain(float leftX, float topY, float Z, float rightX, float bottomY) throws Exception
	{
		// Needs four free vertices: with 8 reserved, a cursor of 4 passes and 5 throws.
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		//4xup's (quad) - vertices
		int firstVertex = m_currentVertex;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = topY;   vertices[m_currentVertex*3+2] = Z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = topY;   vertices[m_currentVertex*3+2] = Z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = bottomY;vertices[m_currentVertex*3+2] = Z;   m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = bottomY;vertices[m_currentVertex*3+2] = Z;   m_currentVertex++;
		
		// The two triangles 0-1-2 and 2-1-3 share the edge from top-right to bottom-left, so four
		// vertices cover the whole rectangle.
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}
	/**
	 * Draws a line as a thin triangle made of the start, the end, and a third point offset by
	 * end_thickness in both x and y from the end. For example, start (0,0), end (10,0) and
	 * thickness 1 give a third point at (11,1): a sliver with no width at the start that widens
	 * toward the end. All three vertices sample the one UV (uWhitePixel, vWhitePixel), so
	 * grey_shade and alpha alone decide the visible colour.
	 */
	public void addDebugLine(float startX, float startY, float Z, float endX, float endY, float uWhitePixel, float vWhitePixel, byte grey_shade, byte alpha, float end_thickness) throws Exception
	{
		UvCoords uv = new UvCoords(uWhitePixel,vWhitePixel);
		Coords pos1 = new Coords(startX,startY,Z);
		Coords pos2 = new Coords(endX,endY,Z);
		Coords pos3 = new Coords(endX+end_thickness,endY+end_thickness,Z);
		
		addTriangleFace_textured(pos1,uv,pos2,uv,pos3,uv,grey_shade,alpha);
	}
	/**
	 * Spreads the rectangle UVs over the corners: top-left (uLeft,vTop), top-right (uRight,vTop),
	 * bottom-left (uLeft,vBottom), bottom-right (uRight,vBottom). It then forwards to the
	 * per-corner overload.
	 */
	public void addQuad_onGround(float leftX, float topZ, float groundY, float rightX, float bottomZ, float uLeft, float vTop, float uRight, float vBottom) throws Exception 
	{addQuad_onGround(leftX, topZ, groundY, rightX, bottomZ, uLeft,vTop,uRight,vTop, uLeft,vBottom,uRight,vBottom); }
	/**
	 * Lays a rectangle flat in the x/z plane at height groundY. The first two vertices use topZ
	 * and the last two use bottomZ, and each corner has its own UV.
	 */
	public void addQuad_onGround(float leftX, float topZ, float groundY, float rightX, float bottomZ, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4) throws Exception
	{
		m_UvBufferUsed = true;
		// When the smaller side of the view is under 480, every u and v is lowered by 1/512 before
		// use; for example, u 0.5 becomes 0.498046875. Only the parameter copies change, and this
		// happens before the capacity check, so a throw still leaves the mesh untouched.
		if (m_PhoneAbilities.getViewSmallerSize() < 480)
		{
			// small screens: shift uvs slightly
			float offset_u = -1f/512f;
			float offset_v = -1f/512f;
			
			u1 += offset_u;   u2 += offset_u;   u3 += offset_u;   u4 += offset_u;
			v1 += offset_v;   v2 += offset_v;   v3 += offset_v;   v4 += offset_v;
		}
		
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad_onGround(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		//4xup's (quad) - vertices
		int firstVertex = m_currentVertex;
		// UVs are written in the same pass as positions, so no cursor rewind is needed, unlike in
		// the triangle methods.
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = topZ;       uvCoords[m_currentVertex*2+0] = u1;       uvCoords[m_currentVertex*2+1] = v1;               m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = topZ;       uvCoords[m_currentVertex*2+0] = u2;       uvCoords[m_currentVertex*2+1] = v2;               m_currentVertex++;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = bottomZ;    uvCoords[m_currentVertex*2+0] = u3;       uvCoords[m_currentVertex*2+1] = v3;               m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = bottomZ;    uvCoords[m_currentVertex*2+0] = u4;       uvCoords[m_currentVertex*2+1] = v4;               m_currentVertex++;
		
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}

	/**
	 * Same corner layout as addQuad_rotated, but the square lies in the x/z plane at height
	 * groundY and turns about (centerX, centerZ).
	 */
	public void addQuad_onGround_rotated(float centerX, float groundY, float centerZ, float half_size, float rotation_degree, float uLeft, float vTop, float uRight, float vBottom) throws Exception
	{
		// calc 45 degree rotation of axes
		float f = rotation_degree/180.0f*3.14159f;
		// factor1 and factor2 become cos−sin and sin+cos of the angle in radians, with pi taken as
		// 3.14159. Each corner is the centre plus half_size times one of (−factor1,−factor2),
		// (factor2,−factor1), (−factor2,factor1) or (factor1,factor2), which is the corner (±1,±1)
		// rotated by the angle. At 0 degrees both factors are 1, so the corners sit at ±half_size.
		// At 90 degrees factor1 is about −1 and factor2 about 1, so the first corner moves from
		// (−h,−h) to (+h,−h).
		float factor1 = FloatMath.cos(f);
		float factor2 = FloatMath.sin(f);
		float temp = factor1;
		factor1 -= factor2;
		factor2 += temp;
		
		m_UvBufferUsed = true;
		if (m_PhoneAbilities.getViewSmallerSize() < 480)
		{
			// small screens: shift uvs slightly
			float offset_u = -1f/512f;
			float offset_v = -1f/512f;
			
			uLeft += offset_u;   uRight += offset_u;
			vTop += offset_v;   vBottom += offset_v;
		}
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad_onGround(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		//4xup's (quad) - vertices
		int firstVertex = m_currentVertex;
		// The corners keep their unrotated order, so the index pattern below still splits the
		// square along the edge joining the second and third vertex.
		vertices[m_currentVertex*3+0] = centerX-half_size*factor1;   vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = centerZ-half_size*factor2;   uvCoords[m_currentVertex*2+0] = uLeft;    uvCoords[m_currentVertex*2+1] = vTop;  m_currentVertex++;
		vertices[m_currentVertex*3+0] = centerX+half_size*factor2;   vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = centerZ-half_size*factor1;   uvCoords[m_currentVertex*2+0] = uRight;   uvCoords[m_currentVertex*2+1] = vTop;  m_currentVertex++;
		vertices[m_currentVertex*3+0] = centerX-half_size*factor2;   vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = centerZ+half_size*factor1;   uvCoords[m_currentVertex*2+0] = uLeft;    uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		vertices[m_currentVertex*3+0] = centerX+half_size*factor1;   vertices[m_currentVertex*3+1] = groundY;   vertices[m_currentVertex*3+2] = centerZ+half_size*factor2;   uvCoords[m_currentVertex*2+0] = uRight;   uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}
	
	
	
	
	
	/**
	 * Draws a square frame of eight textured quads around an empty centre. It passes r, g, b and a
	 * to addColorForLastQuad after each quad, and each addQuad applies the small-screen UV shift
	 * on its own.
	 */
	public void addQuad_center_8quadCircle(float centerX, float centerY, float Z, float half_size, float inner_hole_percent, float uLeft, float vTop, float uRight, float vBottom, float r, float g, float b, float a) throws Exception
	{
		// The square is split into a 3x3 grid at ±inner_hole_size around the centre, and the
		// middle cell is left out. With half_size 10 and inner_hole_percent 0.4 the cells break at
		// ±4 and ±10. The eight addQuad calls need 32 reserved vertices. Each call checks on its
		// own, so a failure part-way leaves the earlier cells added. The texture is split at the
		// same fractions, 0.3 and 0.7 of its width and height here, so the cells tile it.
		float inner_hole_size = half_size*inner_hole_percent;
		
		float inv_perc = (1f - inner_hole_percent)/2f;
		// This also works for reversed ranges: with uLeft 1, uRight 0 and inv_perc 0.3, uLeftInner
		// is 0.7 and uRightInner is 0.3, which still lie between the outer bounds.
		float uLeftInner = uLeft + (uRight - uLeft)*inv_perc;
		float uRightInner = uRight - (uRight - uLeft)*inv_perc;
		float vTopInner = vTop + (vBottom - vTop)*inv_perc;
		float vBottomInner = vBottom - (vBottom - vTop)*inv_perc;
		
		// Cells are added row by row, starting with the top row from left to right. The middle row
		// gets only its left and right cells.
		addQuad(centerX-half_size,     centerY-half_size,     Z, centerX-inner_hole_size, centerY-inner_hole_size, uLeft,      vTop,         uLeftInner,         vTopInner); addColorForLastQuad(r,g,b,a);
		addQuad(centerX-inner_hole_size, centerY-half_size,     Z, centerX+inner_hole_size, centerY-inner_hole_size, uLeftInner,      vTop,         uRightInner,   vTopInner); addColorForLastQuad(r,g,b,a);
		addQuad(centerX+inner_hole_size, centerY-half_size,     Z, centerX+half_size,     centerY-inner_hole_size, uRightInner,   vTop,         uRight,  vTopInner); addColorForLastQuad(r,g,b,a);
		
		addQuad(centerX-half_size,     centerY-inner_hole_size, Z, centerX-inner_hole_size, centerY+inner_hole_size, uLeft,      vTopInner,   uLeftInner,         vBottomInner); addColorForLastQuad(r,g,b,a);
		
		addQuad(centerX+inner_hole_size, centerY-inner_hole_size, Z, centerX+half_size,     centerY+inner_hole_size, uRightInner,   vTopInner,   uRight,  vBottomInner); addColorForLastQuad(r,g,b,a);
		
		addQuad(centerX-half_size,     centerY+inner_hole_size, Z, centerX-inner_hole_size, centerY+half_size,     uLeft,      vBottomInner,   uLeftInner,         vBottom); addColorForLastQuad(r,g,b,a);
		addQuad(centerX-inner_hole_size, centerY+inner_hole_size, Z, centerX+inner_hole_size, centerY+half_size,     uLeftInner,         vBottomInner,   uRightInner,   vBottom); addColorForLastQuad(r,g,b,a);
		addQuad(centerX+inner_hole_size, centerY+inner_hole_size, Z, centerX+half_size,     centerY+half_size,     uRightInner,   vBottomInner,   uRight,  vBottom); addColorForLastQuad(r,g,b,a);
	}
	
	
	/**
	 * Builds a square of side 2*half_size centred on (centerX, centerY). It goes through addQuad,
	 * so it gets the same capacity check and small-screen UV shift.
	 */
	public void addQuad_center(float centerX, float centerY, float Z, float half_size, float uLeft, float vTop, float uRight, float vBottom) throws Exception
	 { addQuad(centerX-half_size, centerY-half_size, Z, centerX+half_size, centerY+half_size,   uLeft, vTop, uRight, vBottom); }
	
	
	
	
	/**
	 * For the last vertex_count vertices, y becomes the old z and z becomes the old y times
	 * negate_z. For example, (1,2,3) with negate_z −1 becomes (1,3,−2). Only positions move; UVs,
	 * colours and indices stay as they were.
	 */
	public void swap_yz_lastNverts(int vertex_count, float negate_z)
	{
		int start_vertex = m_currentVertex-vertex_count;
		// A count larger than the number of vertices written is clamped so the loop starts at
		// vertex 0; a zero or negative count makes the loop run no times.
		if (start_vertex < 0) start_vertex = 0;
		for (int i=start_vertex;   i<m_currentVertex;   i++)
		{
			float temp = vertices[i*3+1];
			vertices[i*3+1] = vertices[i*3+2];
			vertices[i*3+2] = temp*negate_z;
		}
	}
	
	
	
	
	/**
	 * Places square dots evenly along the segment from start to end, with no dot on either
	 * endpoint. Each dot is an addQuad with half-size dot_size, followed by
	 * addColorForLastQuad(brightness).
	 */
	public void addQuads_drawingDottedLine(Vector2D start, Vector2D end, float z_depth, 
			                               float dot_size, float dot_stepping_distance, float brightness, 
			                               float uv_start_u, float uv_start_v, float uv_end_u, float uv_end_v) throws Exception
	{
		float distance = start.getDistance(end);
		// The cast truncates, so distance 9.9 with spacing 2 gives 4 steps and the leftover is
		// spread across the steps.
		int steps = (int) (distance/dot_stepping_distance);
		
		float start_x = start.x;
		float start_y = start.y;
		float step_x = (end.x - start_x)/steps;
		float step_y = (end.y - start_y)/steps;
		
		// The position advances before each dot and the loop stops after steps−1 dots. For
		// example, distance 10 and spacing 2 give 5 steps, each a fifth of the way, with dots at
		// 1/5, 2/5, 3/5 and 4/5. With steps 0 or 1 the loop adds nothing.
		for (int s=0;  s<steps-1;  s++)
		{
			start_x += step_x;
			start_y += step_y;
			
			addQuad(start_x-dot_size, start_y-dot_size, z_depth, 
					start_x+dot_size, start_y+dot_size, 
					uv_start_u, uv_start_v, uv_end_u, uv_end_v);
			addColorForLastQuad(brightness);
		}
	}
	
	
	
	// ring around center built from 12 quads
	public void addOuterRingWithHole_12Quads(Vector2D center, float z_depth,
			float radius, float brightness,
            float quarter_circle_uv_start_u, float quarter_circle_uv_start_v,
            float quarter_circle_uv_end_u, float quarter_circle_uv_end_v) throws Exception
	{
		// Lays out 12 cells of a 4x4 grid spanning ±radius around center, each half_radius wide,
		// leaving out the inner 2x2 block, so the hole is a square of side radius. The UV
		// rectangle is halved both ways, and every cell samples one quarter of it. The 12 addQuad
		// calls need 48 free vertices, and each call checks on its own, so a throw part-way keeps
		// the cells already added.
		float half_radius = radius*0.5f;
		// The _half values are the midpoints of the u and v ranges; for example, 0.0 and 0.5 give
		// 0.25.
		float quarter_circle_uv_start_u_half = (quarter_circle_uv_start_u + quarter_circle_uv_end_u)/2f;
		float quarter_circle_uv_start_v_half = (quarter_circle_uv_start_v + quarter_circle_uv_end_v)/2f;
		
		// top row
		addQuad(center.x-radius, center.y-radius, z_depth,
				center.x-half_radius, center.y-half_radius,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		addQuad(center.x-half_radius, center.y-radius, z_depth,
				center.x, center.y-half_radius,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v,
				quarter_circle_uv_end_u, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		// The third and fourth top cells swap the u bounds of the second and first, so the right
		// half of the row shows the horizontal mirror of the left half.
		addQuad(center.x, center.y-radius, z_depth,
				center.x+half_radius, center.y-half_radius,
				quarter_circle_uv_end_u, quarter_circle_uv_start_v,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		addQuad(center.x+half_radius, center.y-radius, z_depth,
				center.x+radius, center.y-half_radius,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		
		// left and right sides
		addQuad(center.x-radius, center.y+half_radius, z_depth,
				center.x-half_radius, center.y,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v_half,
				quarter_circle_uv_start_u_half, quarter_circle_uv_end_v);
		addColorForLastQuad(brightness);
		// All four side cells use the same UV quarter (u start..half, v half..end). The two left
		// cells differ in topY, +half_radius or −half_radius, with bottomY on the centre line,
		// which flips one of them vertically. The right pair put leftX at +radius, which also
		// flips them horizontally.
		addQuad(center.x-radius, center.y-half_radius, z_depth,
				center.x-half_radius, center.y,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v_half,
				quarter_circle_uv_start_u_half, quarter_circle_uv_end_v);
		addColorForLastQuad(brightness);
		addQuad(center.x+radius, center.y+half_radius, z_depth,
				center.x+half_radius, center.y,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v_half,
				quarter_circle_uv_start_u_half, quarter_circle_uv_end_v);
		addColorForLastQuad(brightness);
		addQuad(center.x+radius, center.y-half_radius, z_depth,
				center.x+half_radius, center.y,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v_half,
				quarter_circle_uv_start_u_half, quarter_circle_uv_end_v);
		addColorForLastQuad(brightness);
		
		// bottom row
		addQuad(center.x-radius, center.y+radius, z_depth,
				center.x-half_radius, center.y+half_radius,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		// The bottom cells reuse the top row's UVs but set topY to center+radius and bottomY to
		// center+half_radius. Each one therefore shows a vertical flip of the top cell in its
		// column.
		addQuad(center.x-half_radius, center.y+radius, z_depth,
				center.x, center.y+half_radius,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v,
				quarter_circle_uv_end_u, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		addQuad(center.x, center.y+radius, z_depth,
				center.x+half_radius, center.y+half_radius,
				quarter_circle_uv_end_u, quarter_circle_uv_start_v,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
		addQuad(center.x+half_radius, center.y+radius, z_depth,
				center.x+radius, center.y+half_radius,
				quarter_circle_uv_start_u_half, quarter_circle_uv_start_v,
				quarter_circle_uv_start_u, quarter_circle_uv_start_v_half);
		addColorForLastQuad(brightness);
	}
	
	
	
	/**
	 * Builds a rectangle at depth Z with the UV rectangle (uLeft,vTop)-(uRight,vBottom) mapped
	 * onto its corners, writing positions and UVs in one pass. The centred, framed, dotted and
	 * ring helpers here all build their quads through it.
	 */
	public void addQuad(float leftX, float topY, float Z, float rightX, float bottomY, float uLeft, float vTop, float uRight, float vBottom) throws Exception
	{
		m_UvBufferUsed = true;
		if (m_PhoneAbilities.getViewSmallerSize() < 480)
		{
			// small screens: shift uvs slightly
			float offset_u = -1f/512f;
			float offset_v = -1f/512f;
			
			uLeft += offset_u;   uRight += offset_u;
			vTop += offset_v;   vBottom += offset_v;
		}
		// Nothing is written if this throws, and the UV shift above only changed local copies.
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		//4xup's (quad) - vertices
		int firstVertex = m_currentVertex;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = topY;      vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uLeft; uvCoords[m_currentVertex*2+1] = vTop; m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = topY;      vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uRight; uvCoords[m_currentVertex*2+1] = vTop; m_currentVertex++;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = bottomY;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uLeft; uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = bottomY;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uRight; uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}
	/**
	 * Builds a square of side 2*half_size in the x/y plane at depth Z, turned by rotation_degree
	 * about its centre. The UVs stay fixed to the corners, so the texture turns with the square.
	 */
	public void addQuad_rotated(float centerX, float centerY, float Z, float half_size, float rotation_degree, float uLeft, float vTop, float uRight, float vBottom) throws Exception
	{
		// calc 45 degree rotation of axes
		float f = rotation_degree/180.0f*3.14159f;
		// At 45 degrees cos and sin are both about 0.7071, so factor1 is about 0 and factor2 about
		// 1.414. The first corner then lands at (centerX, centerY−1.414·half_size): the square
		// becomes a diamond with one point straight above the centre.
		float factor1 = FloatMath.cos(f);
		float factor2 = FloatMath.sin(f);
		float temp = factor1;
		factor1 -= factor2;
		factor2 += temp;
		
		m_UvBufferUsed = true;
		if (m_PhoneAbilities.getViewSmallerSize() < 480)
		{
			// small screens: shift uvs slightly
			float offset_u = -1f/512f;
			float offset_v = -1f/512f;
			
			uLeft += offset_u;   uRight += offset_u;
			vTop += offset_v;   vBottom += offset_v;
		}
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		//4xup's (quad) - vertices
		int firstVertex = m_currentVertex;
		vertices[m_currentVertex*3+0] = centerX-half_size*factor1;   vertices[m_currentVertex*3+1] = centerY-half_size*factor2;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uLeft;    uvCoords[m_currentVertex*2+1] = vTop;  m_currentVertex++;
		vertices[m_currentVertex*3+0] = centerX+half_size*factor2;   vertices[m_currentVertex*3+1] = centerY-half_size*factor1;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uRight;   uvCoords[m_currentVertex*2+1] = vTop;  m_currentVertex++;
		vertices[m_currentVertex*3+0] = centerX-half_size*factor2;   vertices[m_currentVertex*3+1] = centerY+half_size*factor1;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uLeft;    uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		vertices[m_currentVertex*3+0] = centerX+half_size*factor1;   vertices[m_currentVertex*3+1] = centerY+half_size*factor2;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uRight;   uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}
	
	/**
	 * Builds an axis-aligned rectangle with its texture turned a quarter turn: top-left gets
	 * (uLeft,vBottom), top-right (uLeft,vTop), bottom-left (uRight,vBottom) and bottom-right
	 * (uRight,vTop). The texture's left edge runs along the quad's top, and its bottom edge runs
	 * down the quad's left side.
	 */
	public void addQuad_uvUsedRotatedToRight(float leftX, float topY, float Z, float rightX, float bottomY, float uLeft, float vTop, float uRight, float vBottom) throws Exception
	{
		m_UvBufferUsed = true;
		if (m_PhoneAbilities.getViewSmallerSize() < 480)
		{
			// small screens: shift uvs slightly
			float offset_u = -1f/512f;
			float offset_v = -1f/512f;
			
			uLeft += offset_u;   uRight += offset_u;
			vTop += offset_v;   vBottom += offset_v;
		}
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad_uvUsedRotatedToRight(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		//4xup's (quad) - vertices
		int firstVertex = m_currentVertex;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = topY;      vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uLeft; uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = topY;      vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uLeft; uvCoords[m_currentVertex*2+1] = vTop; m_currentVertex++;
		vertices[m_currentVertex*3+0] = leftX;   vertices[m_currentVertex*3+1] = bottomY;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uRight; uvCoords[m_currentVertex*2+1] = vBottom; m_currentVertex++;
		vertices[m_currentVertex*3+0] = rightX;  vertices[m_currentVertex*3+1] = bottomY;   vertices[m_currentVertex*3+2] = Z; uvCoords[m_currentVertex*2+0] = uRight; uvCoords[m_currentVertex*2+1] = vTop; m_currentVertex++;
		
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}
	/**
	 * Takes four corners, each with its own x, y, z and UV, and stores them in argument order with
	 * no small-screen UV shift. The 0-1-2, 2-1-3 index pattern makes the first and fourth corners
	 * opposite each other, so pass them in the same top-left, top-right, bottom-left, bottom-right
	 * order the other builders use.
	 */
	public void addQuad(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4) throws Exception
	{
		m_UvBufferUsed = true;
		if (m_currentVertex > m_vertices_count-4) throw new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		int firstVertex = m_currentVertex;
		vertices[m_currentVertex*3+0] = x1;   vertices[m_currentVertex*3+1] = y1;   vertices[m_currentVertex*3+2] = z1;   uvCoords[m_currentVertex*2+0] = u1;   uvCoords[m_currentVertex*2+1] = v1;  m_currentVertex++;
		
		vertices[m_currentVertex*3+0] = x2;   vertices[m_currentVertex*3+1] = y2;   vertices[m_currentVertex*3+2] = z2;   uvCoords[m_currentVertex*2+0] = u2;   uvCoords[m_currentVertex*2+1] = v2;  m_currentVertex++;
		
		vertices[m_currentVertex*3+0] = x3;   vertices[m_currentVertex*3+1] = y3;   vertices[m_currentVertex*3+2] = z3;   uvCoords[m_currentVertex*2+0] = u3;   uvCoords[m_currentVertex*2+1] = v3;  m_currentVertex++;
		
		vertices[m_currentVertex*3+0] = x4;   vertices[m_currentVertex*3+1] = y4;   vertices[m_currentVertex*3+2] = z4;   uvCoords[m_currentVertex*2+0] = u4;   uvCoords[m_currentVertex*2+1] = v4;  m_currentVertex++;
		
		
		// Uses the same six-index split as every quad here, so m_currentIndex advances by six per
		// quad while m_currentVertex advances by four.
		indices[m_currentIndex] = (short) (firstVertex+0);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+2);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+1);  m_currentIndex++;
		indices[m_currentIndex] = (short) (firstVertex+3);  m_currentIndex++;
	}
}
