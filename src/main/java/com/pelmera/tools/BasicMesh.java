package com.pelmera.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class BasicMesh
{
	// CLASS INIT
	public BasicMesh(LogOutput DEBUGLOG_to_use, PhoneAbilities phoneAbilities)
	{
		DebugLogOutput       = DEBUGLOG_to_use;
		m_PhoneAbilities = phoneAbilities;
	}

	// ARRAY / OPENGL FIELDS
	protected static final int VERTICES_PER_QUAD = 4;
	protected boolean USEVBOS = true; // setting to false disables VBO drawing

	public LogOutput DebugLogOutput = null;
	public PhoneAbilities m_PhoneAbilities = null;
	protected FloatBuffer m_vertexBuffer  = null;
	protected FloatBuffer m_uvBuffer      = null;
	protected ByteBuffer  m_colorBuffer   = null;
	protected FloatBuffer m_normalBuffer  = null;
	protected ShortBuffer m_IndexBuffer   = null;

	protected int m_vertices_count = 0;
	protected int m_indices_count = 0;
	protected int m_currentVertex = 0;
	protected int m_currentIndex  = 0;
	
	protected int m_VerticesPerFace = -1;

	// ARRAYS containing the mesh-data, filled with offset (storing only values to be drawn)
	protected float[] vertices      = null;
	protected float[] uvCoords      = null;
	protected byte[]  colors        = null;
	protected float[] normals       = null;
	protected short[] indices       = null;

	protected int vertex_floats;
	protected int uvCoords_floats;
	protected int colors_bytes;
	protected int normals_floats;

	protected boolean m_UvBufferUsed       = false;
	protected boolean m_ColorBufferUsed    = false;
	protected boolean m_NormalBufferUsed   = false;
	
	// VBO related Fields
	private boolean m_VBOprepared = false;
	private int m_VBOhandle = 0;
	private int m_IBOhandle = 0;
	private FloatBuffer m_InterleavedBuffer = null;

	// BOUNDING-BOX FIELDS
	protected BoundingBox m_BoundingBox = new BoundingBox(); // only use, when needed!
	protected boolean     m_BoundingBoxUpToDate = false;

	// RENDER-TYPE FIELDS
	protected int m_RenderPrimitiveType = GL10.GL_TRIANGLES; // could be TRIANGLES, TRIANGLE_STRIP...
	protected int m_DebugLogOutputLevel = 3;

	// MISC FIELDS
	// Static Initializer: loads the native library with the given name
	static
	{
		try {System.loadLibrary("dripFXjni");} catch (Exception | UnsatisfiedLinkError e) {new ErrorOutput("BasicMesh", "Exception loading Library 'dripFXjni': " + e);}
	}

	// CLASS METHOD IMPLEMENTATIONS
	public void setDebugLogOutputLevel(int level) { m_DebugLogOutputLevel = level; }

	/**
	 * Only the prepared flag is cleared. The next draw() uploads again into the existing handles.
	 */
	public void onResume()
	{ m_VBOprepared = false; } // recreate VBOs if view gets restored

	public void setupArraysQuadFaces(int quadCount)
	{
		// Each quad is drawn as two triangles over 4 vertices. Example: 10 quads reserve 40
		// vertices (120 position floats, 80 uv floats, 160 colour bytes) and 60 indices.
		setupArrays(quadCount, 6, VERTICES_PER_QUAD);
		m_RenderPrimitiveType = GL10.GL_TRIANGLES;
	}

	public void setupArraysTriangleFaces(int triangleCount)
	{
		setupArrays(triangleCount, 3, 3);
		m_RenderPrimitiveType = GL10.GL_TRIANGLES;
	}

	public float[] getVerticesArray() { return vertices; }
	public float[] getUvCoordsArray(){ return uvCoords; }
	public byte[]  getColorsArray()  { return colors; }
	public float[] getNormalsArray() { return normals; }
	
	public short[] getIndicesArray() { return indices; }

	public void resetMesh_ForNextDynamicUpdate() { reset(true); }
	public void convertMesh_AfterDynamicUpdate(){ convertArraysToBuffer(); }

	public void reset(boolean dynamicUse)
	{
		// m_UvBufferUsed is not cleared here, so once uvs were added they keep being copied and
		// uploaded after a reset.
		m_currentVertex = 0;  // reset counter in vertices array
		m_currentIndex = 0;   // reset counter in indices array
		m_VBOprepared = false; // need to set this to prevent from "old" unloaded VBOs being used
		m_ColorBufferUsed = false;
		m_NormalBufferUsed = false;
		
		// The VBO path uploads GL_STATIC_DRAW data only once per setupVBO(), so a mesh refilled
		// every frame is drawn from the client-side buffers instead.
		if (dynamicUse) USEVBOS = false; // dynamically updated meshes are drawn without VBOs
	}
	
	// this function can be called for TriangleArrays too:
	// give number of faces (either quads or triangles) together with indices and vertices per face
	protected void setupArrays(int faceCount, int indices_per_face, int vertices_per_face)
	{
		// Counters and flags start fresh for the new arrays. Passing false keeps the current
		// USEVBOS value.
		reset(false);
		
		m_VerticesPerFace = vertices_per_face;
		m_indices_count   = indices_per_face  * faceCount; // quads as two triangles=6 or triangles=3
		m_vertices_count  = vertices_per_face * faceCount; // either 4 (using QUADS) or 3 (using TRIANGLES)

		vertex_floats    = (m_vertices_count * 3); // three axes
		uvCoords_floats  = (m_vertices_count * 2); // two coordinates
		colors_bytes     = (m_vertices_count * 4); // rgba per vertex
		normals_floats   = (m_vertices_count * 3); // three directions

		vertices      = new float[vertex_floats];
		uvCoords      = new float[uvCoords_floats];
		colors        = new byte[colors_bytes];
		normals       = new float[normals_floats];

		// Indices are shorts but drawn as GL_UNSIGNED_SHORT, so vertex numbers up to 65535 are
		// read correctly even when the cast makes them negative in Java.
		indices       = new short[m_indices_count];

		// store values in buffer as floats ( 4 byte = 32 bit each)
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertex_floats * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		m_vertexBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(uvCoords_floats * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		m_uvBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(m_indices_count * 2); // indices are shorts with 2 bytes each
		byteBuf.order(ByteOrder.nativeOrder());
		m_IndexBuffer = byteBuf.asShortBuffer();

		// store values in buffer as bytes ( 1 byte each)
		m_colorBuffer = ByteBuffer.allocateDirect(colors_bytes * 1);
		m_colorBuffer.order(ByteOrder.nativeOrder());

		// store values in buffer as floats ( 4 byte each)
		byteBuf = ByteBuffer.allocateDirect(normals_floats * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		m_normalBuffer = byteBuf.asFloatBuffer();
	}

	// copies the mesh-data arrays into the buffers used for drawing
	public void convertArraysToBuffer()
	{
		copyFloatsIntoFloatBufferFast(vertices,       m_vertexBuffer);
		if (m_UvBufferUsed)  copyFloatsIntoFloatBufferFast(uvCoords,       m_uvBuffer);
		// .put() copies the complete array
		m_IndexBuffer.put(indices);
		// put() leaves the position at the end. Rewinding is needed because glDrawElements and
		// glBufferData read from the current position.
		m_IndexBuffer.position(0);

		// The colour and normal buffers are refilled only while their flag is set. Otherwise they
		// keep their previous content and are not bound when drawing.
		if (m_ColorBufferUsed) { m_colorBuffer.put(colors);        m_colorBuffer.position(0); }
		if (m_NormalBufferUsed){ m_normalBuffer.put(normals);      m_normalBuffer.position(0); }

		// Vertices may have changed, so the next getBoundingBox() recomputes the box.
		m_BoundingBoxUpToDate = false;
	}
	
	void setupVBO(GL10 gl)
	{
		try
		{
			// check if graphics card supports Vertex Buffer Objects (ability 3)
			USEVBOS = USEVBOS && m_PhoneAbilities.isSupported(PhoneAbilities.ABILITY_VBO_GL11);
			if (USEVBOS)
			{
				// Checks reserved capacity, not filled vertices. An empty reservation would give a
				// zero-size buffer. The exception is caught below, m_VBOprepared stays false, and
				// draw() then uses the client-side path.
				if (m_vertices_count < 3) throw new Exception("Mesh has (currently) less than 3 vertices! (OPENGL_ERROR OUTOFMEMORY will occur with 0 vertices)");
				StopWatch stopwatch = new StopWatch();
				GL11 gl11 = (GL11)gl;
				// Handles are generated only while m_VBOhandle is 0. Later calls, including those
				// after onResume(), upload into the same handles again.
				if (m_VBOhandle == 0) // generate IDs of buffers if not yet created
				{
					int[] handle = new int[1];
					gl11.glGenBuffers(1,handle,0); // glGenBuffers(GLsizei n, GLuint *buffers)
					m_VBOhandle = handle[0];
					gl11.glGenBuffers(1,handle,0);
					m_IBOhandle = handle[0];
				}
				// VBO stuff: copy all 3d coords, uv-coords, colors and normals into one array (interleaved)
				int needed_bytes_vbo = (vertex_floats * 4); // always needed
				if (m_UvBufferUsed)    needed_bytes_vbo += (uvCoords_floats * 4);
				if (m_ColorBufferUsed) needed_bytes_vbo += (colors_bytes * 1);
				if (m_NormalBufferUsed)needed_bytes_vbo += (normals_floats * 4);

				ByteBuffer byteBuf = ByteBuffer.allocateDirect(needed_bytes_vbo);
				byteBuf.order(ByteOrder.nativeOrder());
				m_InterleavedBuffer = byteBuf.asFloatBuffer();

				// note: keep in mind, that we have colors stored as bytes.. we just float-copy them!
				DebugLogOutput.log( m_DebugLogOutputLevel, "BasicMesh.setupVBO() vertices_count:" + m_vertices_count + " (vertex_floats:" + vertex_floats + ", uvCoords_floats:" + uvCoords_floats + ", colors_bytes:" + colors_bytes + ") needed_bytes_vbo:" + needed_bytes_vbo + ", colorBuffer is: " + m_colorBuffer);
				// The four RGBA bytes of a vertex are read here as one 4-byte float and written
				// into the 4-byte colour slot of the interleaved layout, so the bytes keep their
				// order. This needs m_colorBuffer filled and at position 0, as
				// convertArraysToBuffer() leaves it.
				FloatBuffer  color_floats_packed = m_colorBuffer.asFloatBuffer();
				// Walks every reserved vertex (m_vertices_count), not just the filled ones, so the
				// upload size always matches needed_bytes_vbo. The per-vertex order (position, uv,
				// colour, normal) must match the offsets used in drawVBO().
				for (int i=0;i<m_vertices_count; i++) // note: this works way too slow, but we have to do only once
				{
					m_InterleavedBuffer.put(vertices,(i*3),3);
					if ( m_UvBufferUsed) m_InterleavedBuffer.put(uvCoords,(i*2),2);
					if ( m_ColorBufferUsed) m_InterleavedBuffer.put( color_floats_packed.get(i) ); // float-copying colors!
					if ( m_NormalBufferUsed) m_InterleavedBuffer.put(normals,(i*3),3);
				}
				m_InterleavedBuffer.position(0);

		        // remember: "indices" are shorts (2 bytes each), "vertices" is floats (4 bytes each)

				// upload interleaved vertex data
		        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_VBOhandle);
		        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, needed_bytes_vbo, m_InterleavedBuffer, GL11.GL_STATIC_DRAW);
	        	// upload indices
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_IBOhandle);
		        // Uploads every reserved index. Example: 60 shorts give 120 bytes.
		        gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, m_IndexBuffer.capacity() * 2, m_IndexBuffer, GL11.GL_STATIC_DRAW);
		        // Set only after both uploads succeed. Any exception above leaves it false, so the
		        // next draw() calls setupVBO() again.
		        m_VBOprepared = true;
		        long dur = stopwatch.getElapsedMilliSeconds();
	        	if (dur>500) DebugLogOutput.log( 1, "performance: GuiMesh::setupVBO() prepared VBO, filling interleaved took:" + dur );
			}
			else DebugLogOutput.log( 2, "BasicMesh::setupVBO() called, but not using VBOs.");
		} catch (Exception e) { new ErrorOutput("BasicMesh::setupVBO()", "Exception", e); }
	}
	
	public void unloadVBOs(GL10 gl)
	{
		// Only deletes when the VBO path could have created the handles. Deleting handle 0 is
		// ignored by GL.
		if (USEVBOS && gl instanceof GL11)
		{
			GL11 gl11 = (GL11)gl;
			int[] handle = new int[1];
			handle[0] = m_VBOhandle;
			gl11.glDeleteBuffers(1,handle,0); // glDeleteBuffers(GLsizei n, GLuint *buffers)
			handle[0] = m_IBOhandle;
			gl11.glDeleteBuffers(1,handle,0);
		}
	}
	
	void drawVBO(GL10 gl, int appearCount)
	{
		if (USEVBOS)
		{
			GL11 gl11 = (GL11)gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_VBOhandle);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_IBOhandle);
			// Example: with uv, colour and normals the stride is 12 + 8 + 4 + 12 = 36 bytes.
			// Positions start at offset 0, uvs at 12, colours at 20 and normals at 24. Leaving out
			// an unused attribute shifts all later offsets down.
			int stride_bytes = 12; // interleaved: always has vertices in it (floats with 4 bytes)
			// stride: bytes of one interleaved vertex (must match the layout built in setupVBO)
			if (m_UvBufferUsed)    stride_bytes += 8;
			if (m_ColorBufferUsed) stride_bytes += 4;
			if (m_NormalBufferUsed)stride_bytes += 12;

			// With a buffer bound to GL_ARRAY_BUFFER, the last argument is a byte offset into that
			// buffer, not a pointer.
			gl11.glVertexPointer(   3, GL10.GL_FLOAT,         stride_bytes, 0);
			int further_offset = 12;
			if (m_UvBufferUsed){ gl11.glTexCoordPointer(2, GL10.GL_FLOAT,         stride_bytes, further_offset); further_offset += 8; }
			if (m_ColorBufferUsed){ gl11.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, stride_bytes, further_offset); further_offset += 4; }
			if (m_NormalBufferUsed){ gl11.glNormalPointer(GL10.GL_FLOAT,  stride_bytes, further_offset); }

			// indexed drawing of the first appearCount indices from the bound index buffer
			gl11.glDrawElements(m_RenderPrimitiveType, appearCount, GL10.GL_UNSIGNED_SHORT, 0);
			// Unbinding is needed because a still-bound buffer would make the client-side path's
			// pointer calls be read as offsets.
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0); // unbind buffers
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}

	// draw using our internal "m_currentIndex" (without a parameter)
	public int draw(GL10 gl) throws Exception
	{ return draw(gl, m_currentIndex); }

	public void setupMesh(GL10 gl)
	{
		if (!m_VBOprepared && USEVBOS) setupVBO(gl);
	}
	
	public int draw(GL10 gl,  int appearCount) throws Exception
	{
		if (m_vertexBuffer == null)throw new Exception("BasicMesh.draw(): VertexBuffer is null. Seems like convertArraysToBuffer() has not been called! m_indices_count:" + m_indices_count);
		// Clamped to the filled indices, not the reserved count, so unfilled index slots are never
		// drawn. A negative count draws nothing.
		if (appearCount>m_currentIndex) appearCount = m_currentIndex;
		else if (appearCount<0) appearCount=0; // hide mesh
		setupMesh(gl);

		// A setupVBO() that failed or was skipped leaves m_VBOprepared false, so drawing falls
		// back to the client-side buffers.
		if (m_VBOprepared && USEVBOS) drawVBO(gl,appearCount);
		else  // draw directly from the client-side buffers
		{
			// vertexBuffer currently is of format FLOAT, no bytes or anything else
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_vertexBuffer);
			if (m_UvBufferUsed){ gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_uvBuffer);   }
			if (m_ColorBufferUsed) gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, m_colorBuffer);
			if (m_NormalBufferUsed)gl.glNormalPointer(GL10.GL_FLOAT, 0, m_normalBuffer);
			gl.glDrawElements(m_RenderPrimitiveType, appearCount, GL10.GL_UNSIGNED_SHORT, m_IndexBuffer);
		}
		// Integer division. Example: 7 indices count as 2 triangles.
		return (appearCount / 3); // returning number of (partial) triangles that were rendered
	}

	// add four triangles around a center, each pointing from the outer radius towards the inner radius
	public void addRingOf8Triangles(float center_x, float center_y,
										float inner_radius, float outer_radius, float outer_radius_side,
										float z_depth,
										float r, float g, float b, float a,
										float inner_u, float inner_v, float outer_u, float outer_v) throws Exception
	{
		// "north"
		addTriangleFace_colored( center_x-outer_radius_side, center_y-outer_radius     , z_depth,
				center_x+outer_radius_side, center_y-outer_radius     , z_depth,
				center_x                  , center_y-inner_radius, z_depth,
				r,g,b,a, r, g, b, a,        r, g, b, a);
		// Both outer corners get the same uv, so each triangle blends from one outer uv to the
		// inner uv.
		addUvCoordsForLastTriangle( outer_u, outer_v, outer_u,      outer_v,      inner_u, inner_v);
		// "east"
		addTriangleFace_colored( center_x+outer_radius, center_y-outer_radius_side, z_depth,
				center_x+outer_radius, center_y+outer_radius_side, z_depth,
				center_x+inner_radius, center_y                  , z_depth,
				r,g,b,a, r, g, b, a,        r, g, b, a);
		addUvCoordsForLastTriangle( outer_u, outer_v, outer_u,      outer_v,      inner_u, inner_v);
		// south
		addTriangleFace_colored( center_x+outer_radius_side, center_y+outer_radius     , z_depth,
				center_x-outer_radius_side, center_y+outer_radius     , z_depth,
				center_x                  , center_y+inner_radius, z_depth,
				r,g,b,a, r, g, b, a,        r, g, b, a);
		addUvCoordsForLastTriangle( outer_u, outer_v, outer_u,      outer_v,      inner_u, inner_v);
		// west
		addTriangleFace_colored( center_x-outer_radius, center_y+outer_radius_side, z_depth,
				center_x-outer_radius, center_y-outer_radius_side, z_depth ,
				center_x-inner_radius, center_y                  , z_depth,
				r,g,b,a, r, g, b, a,        r, g, b, a);
		addUvCoordsForLastTriangle( outer_u, outer_v, outer_u,      outer_v,      inner_u, inner_v);
	}

	public void addSmallDot(Vector3D center_pos, float radius) throws Exception
	{
		ColorFloats black = new ColorFloats(0f, 0f, 0f, 1f);
		// An 8-triangle full circle uses 8 triangle slots (24 vertices).
		addTriangledCircle_colored(8,new Coords(center_pos),radius,0,360,black,black);
	}
	public void addSmallDot(Coords center_pos, float radius) throws Exception
	{
		ColorFloats black = new ColorFloats(0f, 0f, 0f, 1f);
		addTriangledCircle_colored(8,center_pos,radius,0,360,black,black);
	}

	public void addTriangledCircle_colored(int count_of_triangles,
										Coords center_pos,
										float radius,
										float starting_angle_degree,
										float ending_angle_degree,
										ColorFloats center_col,
										ColorFloats outer_col) throws Exception
	{
		// prepare needed variables
		Coords segment_point_a = new Coords();
		Coords segment_point_b = new Coords();
		// abs: ending angle can be before or after starting angle(doesn't matter)
		float angle_stepping = Tools.degToRad(Math.abs(ending_angle_degree - starting_angle_degree) / count_of_triangles);
		// first segment needs an "axis_b" as well
		float current_angle = Tools.degToRad(starting_angle_degree);
		// sin feeds x and cos feeds y, so angle 0 points along +y and the angle grows clockwise in
		// x/y.
		segment_point_b.x = (float) Math.sin(current_angle) * radius + center_pos.x;
		segment_point_b.y = (float) Math.cos(current_angle) * radius + center_pos.y;
		segment_point_b.z = center_pos.z;

		// iterate and write all segments of the circle
		for (int i = 0; i < count_of_triangles; i++)
		{
			segment_point_a.set(segment_point_b); // take last point as new first point
			current_angle += angle_stepping; // increase angle
			segment_point_b.x = (float) Math.sin(current_angle) * radius + center_pos.x;
			segment_point_b.y = (float) Math.cos(current_angle) * radius + center_pos.y;
			// Every triangle writes its own 3 vertices and nothing is shared, so n triangles need
			// n triangle slots (3n vertices, 3n indices).
			addTriangleFace_colored(center_pos, center_col, segment_point_a, outer_col, segment_point_b, outer_col);
		}
	}

	public void addTriangledRing_colored(int count_of_quads,
										Coords inner_ring_center_pos,
										Coords outer_ring_center_pos,
										float inner_radius,
										float outer_radius,
										float starting_angle_degree,
										float ending_angle_degree,
										ColorFloats inner_col,
										ColorFloats outer_col) throws Exception
	{
		// prepare needed variables
		Coords segment_point_inner_a = new Coords();
		Coords segment_point_outer_a = new Coords();
		Coords segment_point_inner_b = new Coords();
		Coords segment_point_outer_b = new Coords();
		// abs: ending angle can be before or after starting angle(doesn't matter)
		float angle_stepping = Tools.degToRad(Math.abs(ending_angle_degree - starting_angle_degree) / count_of_quads);
		// first segment needs an "axis_b" as well
		float current_angle = Tools.degToRad(starting_angle_degree);
		segment_point_inner_b.x = (float) Math.sin(current_angle) * inner_radius + inner_ring_center_pos.x;
		segment_point_inner_b.y = (float) Math.cos(current_angle) * inner_radius + inner_ring_center_pos.y;
		segment_point_inner_b.z = inner_ring_center_pos.z;
		segment_point_outer_b.x = (float) Math.sin(current_angle) * outer_radius + outer_ring_center_pos.x;
		segment_point_outer_b.y = (float) Math.cos(current_angle) * outer_radius + outer_ring_center_pos.y;
		segment_point_outer_b.z = outer_ring_center_pos.z;

		// iterate and write all segments of the circle
		for (int i = 0; i < count_of_quads; i++)
		{
			segment_point_inner_a.set(segment_point_inner_b); // take last point as new first point
			segment_point_outer_a.set(segment_point_outer_b); // take last point as new first point
			current_angle += angle_stepping; // increase angle
			segment_point_inner_b.x = (float) Math.sin(current_angle) * inner_radius + inner_ring_center_pos.x;
			segment_point_inner_b.y = (float) Math.cos(current_angle) * inner_radius + inner_ring_center_pos.y;
			segment_point_outer_b.x = (float) Math.sin(current_angle) * outer_radius + outer_ring_center_pos.x;
			segment_point_outer_b.y = (float) Math.cos(current_angle) * outer_radius + outer_ring_center_pos.y;
			// Two triangles per segment with unshared vertices, so count_of_quads segments use 2 *
			// count_of_quads triangle slots.
			addTriangleFace_colored(segment_point_outer_a, outer_col, segment_point_outer_b, outer_col, segment_point_inner_a, inner_col);
			addTriangleFace_colored(segment_point_outer_b, outer_col, segment_point_inner_b, inner_col, segment_point_inner_a, inner_col);
		}
	}

	// add spherical Mesh
	// basic formula: x = cos(theta-height) * cos(phi)
	//                y = cos(theta-height) * sin(phi)
	//                z = sin(theta-height)
	// (theta: -90 to 90 (vertical), phi: 0 to 360 (horizontal))
	public void addUnitSphere(float x,float y,float z,
							  float scale,
							  int width_steps, // horizontal steps (around z)
							  int height_steps, // vertical steps
							  float uv_x1,float uv_y1,float uv_width,float uv_height,
							  boolean generate_normals)
	{
		int dtheta = 180/height_steps; // vertical steps
		int dphi = 360/width_steps; // horizontal steps

		float DTOR = (float) Math.PI / 180; // DEGREE_TO_RADIAN (float)
		// dtheta comes from integer division. Example: height_steps 8 gives dtheta 22, so theta
		// runs -90, -68 … 64 and the last band ends at 86 degrees.
		for (int theta=-90; theta<=90-dtheta; theta+=dtheta) // vertical
		{
			for (int phi=0; phi<=360-dphi; phi+=dphi)
			{
				// no more vertices: skip
				if ( m_currentVertex>(m_vertices_count-4) ) continue;
				int firstVertex = m_currentVertex;
				vertices[m_currentVertex*3+0] = (float)(Math.cos((theta)*DTOR) * Math.cos(phi*DTOR)) * scale + x; // a) "low dtheta,low phi" x1
				vertices[m_currentVertex*3+1] = (float)(Math.cos((theta)*DTOR) * Math.sin(phi*DTOR)) * scale + y; // a) "low dtheta,low phi" y1
				vertices[m_currentVertex*3+2] = (float)(                 Math.sin( (theta)*DTOR       ) ) * scale + z; // a) "low dtheta,low phi" z1

				m_currentVertex++;
				vertices[m_currentVertex*3+0] = (float)(Math.cos((theta+dtheta)*DTOR) * Math.cos(phi*DTOR)) * scale + x; // b) "high dtheta,low phi"x2
				vertices[m_currentVertex*3+1] = (float)(Math.cos((theta+dtheta)*DTOR) * Math.sin(phi*DTOR)) * scale + y; // b) "high dtheta,low phi"y2
				vertices[m_currentVertex*3+2] = (float)(                 Math.sin((theta+dtheta)*DTOR)     ) * scale + z; // b) "high dtheta,low phi"z2

				m_currentVertex++;
				vertices[m_currentVertex*3+0] = (float)(Math.cos((theta+dtheta)*DTOR) * Math.cos((phi+dphi)*DTOR)) * scale + x; // c) "high dtheta,high phi"x3
				vertices[m_currentVertex*3+1] = (float)(Math.cos((theta+dtheta)*DTOR) * Math.sin((phi+dphi)*DTOR)) * scale + y; // c) "high dtheta,high phi"y3
				vertices[m_currentVertex*3+2] = (float)(                 Math.sin((theta+dtheta)*DTOR)     ) * scale + z; // c) "high dtheta,high phi"z3

				m_currentVertex++;
				// add UV
				m_UvBufferUsed = true;
				float uv_left   = (phi)/360.0f;
				float uv_right  = (phi+dphi)/360.0f;
				float uv_top    = (90+theta)/180.0f;      // vertical range was 180 degrees
				float uv_bottom = (90+theta+dtheta)/180.0f;
				uv_left  = uv_x1 + (uv_left*uv_width);
				uv_right = uv_x1 + (uv_right*uv_width);
				uv_top    = uv_y1 + (uv_top*uv_height);
				uv_bottom = uv_y1 + (uv_bottom*uv_height);
				/* apply UV-Coordinates from "top of cone" to image center currently (due to uv_bottom,uv_top definition)
				   -> upside-down (when used for displaying simple x/y-image)!!! */
				// a) "low dtheta,low phi"x1 -> *low* UVs at left
				m_currentVertex-=3;
				uvCoords[m_currentVertex*2+0] = uv_left; uvCoords[m_currentVertex*2+1] = uv_top;
				m_currentVertex++;
				// b) "high dtheta,low phi"x2 -> *high* UVs at left
				uvCoords[m_currentVertex*2+0] = uv_left; uvCoords[m_currentVertex*2+1] = uv_bottom;
				m_currentVertex++;
				// c) "high dtheta,high phi"x3 -> *high* UVs at right
				uvCoords[m_currentVertex*2+0] = uv_right;uvCoords[m_currentVertex*2+1] = uv_bottom;
				m_currentVertex++;
				// add indices for first triangle
				indices[m_currentIndex] = (short)(firstVertex + 0); m_currentIndex++;
				indices[m_currentIndex] = (short)(firstVertex + 2); m_currentIndex++;
				indices[m_currentIndex] = (short)(firstVertex + 1); m_currentIndex++;

				// add 2nd triangle (not needed at the poles)
				if (theta>-90 && theta<90)
				{
					vertices[m_currentVertex*3+0] = (float)(Math.cos(   theta     *DTOR) * Math.cos((phi+dphi)*DTOR)) * scale + x; // d) high dphi at current theta-low
					vertices[m_currentVertex*3+1] = (float)(Math.cos(   theta     *DTOR) * Math.sin((phi+dphi)*DTOR)) * scale + y; // d) high dphi at current theta-low
					vertices[m_currentVertex*3+2] = (float)(                 Math.sin(theta     *DTOR)               ) * scale + z; // d) high dphi at current theta-low
					// add UV
					uvCoords[m_currentVertex*2+0] = uv_right; uvCoords[m_currentVertex*2+1] = uv_top;
					m_currentVertex++;
					// add indices for 2nd triangle
					indices[m_currentIndex] = (short)(firstVertex + 0); m_currentIndex++; // this is again the first vertex of 1st triangle
					indices[m_currentIndex] = (short)(firstVertex + 3); m_currentIndex++;
					indices[m_currentIndex] = (short)(firstVertex + 2); m_currentIndex++;
				}

				// optionally add normals (if enabled)
				if (generate_normals)
				{
					// Must match the vertex count written above, because the cursor is rewound by
					// exactly this many.
					int vert_count = 3; if ((theta>-90 && theta<90)) vert_count = 4;
					m_currentVertex-=vert_count;
					for (int i=0;i<vert_count;i++)
					{
						float nx = vertices[m_currentVertex*3+0] - x; // vector from sphere center to vertex
						float ny = vertices[m_currentVertex*3+1] - y;
						float nz = vertices[m_currentVertex*3+2] - z;
						// normalize
						float scale_length = (float) Math.sqrt((nx*nx) +(ny*ny) +(nz*nz));
						nx = nx / scale_length;
						ny = ny / scale_length;
						nz = nz / scale_length;
						normals[m_currentVertex*3+0] = nx;
						normals[m_currentVertex*3+1] = ny;
						normals[m_currentVertex*3+2] = nz;
						m_currentVertex++;
					}
				} // optionally generate normals
			} // for phi
		} // for theta
	}

	public void addUnitSphere_randomized(float x,float y,float z,
									  float scale,
									  int width_steps, // horizontal steps (around z)
									  int height_steps, // vertical steps
									  float uv_x1,float uv_y1,float uv_width,float uv_height,
									  float random_min_dist, float random_max_dist)
	{
		// prepare all needed random-distance values
		float[][] RandomDistances = new float[6][6]; // hardcoded 6x6 grid, indexed by angle modulo 6
		for (int i=0;i<6;i++)
			for (int j=0;j<6;j++)
			{ RandomDistances[i][j] = Tools.random(random_min_dist,random_max_dist); }

		int dtheta = 180/height_steps; // vertical steps
		int dphi = 360/width_steps; // horizontal steps
		float DTOR = (float) Math.PI / 180; // DEGREE_TO_RADIAN (float)
		for (int theta=-90; theta<=90-dtheta; theta+=dtheta) // vertical
		{
			for (int phi=0; phi<=360-dphi; phi+=dphi)
			{
				// no more vertices: skip
				if ( m_currentVertex>(m_vertices_count-4) ) continue;

				int firstVertex = m_currentVertex;
				// Each corner's distance depends only on its own (theta, phi) pair. The same
				// corner computed by neighbouring segments therefore lands on the same point and
				// the randomised surface stays closed. No normals are generated here.
				float dist = RandomDistances[Tools.array_modulo(theta,   6)][Tools.array_modulo(phi,   6)];
				vertices[m_currentVertex*3+0] = (scale * dist) *( (float)(Math.cos((theta)*DTOR) * Math.cos(phi*DTOR)) ) + x; // a) "low dtheta,low phi" x1
				vertices[m_currentVertex*3+1] = (scale * dist) *( (float)(Math.cos((theta)*DTOR) * Math.sin(phi*DTOR)) ) + y; // a) "low dtheta,low phi" y1
				vertices[m_currentVertex*3+2] = (scale * dist) *( (float)(                 Math.sin( (theta)*DTOR       ) ) ) + z; // a) "low dtheta,low phi" z1
				m_currentVertex++;

				dist = RandomDistances[Tools.array_modulo(theta+dtheta,6)][Tools.array_modulo(phi,   6)];
				vertices[m_currentVertex*3+0] = (scale * dist) * ( (float)(Math.cos((theta+dtheta)*DTOR) * Math.cos(phi*DTOR)) ) + x; // b) "high dtheta,low phi"x2
				vertices[m_currentVertex*3+1] = (scale * dist) * ( (float)(Math.cos((theta+dtheta)*DTOR) * Math.sin(phi*DTOR)) ) + y; // b) "high dtheta,low phi"y2
				vertices[m_currentVertex*3+2] = (scale * dist) * ( (float)(                 Math.sin((theta+dtheta)*DTOR)     ) ) + z; // b) "high dtheta,low phi"z2
				m_currentVertex++;

				dist = RandomDistances[Tools.array_modulo(theta+dtheta,6)][Tools.array_modulo(phi+dphi,6)];
				vertices[m_currentVertex*3+0] = (scale * dist) * ( (float)(Math.cos((theta+dtheta)*DTOR) * Math.cos((phi+dphi)*DTOR)) ) + x; // c) "high dtheta,high phi"x3
				vertices[m_currentVertex*3+1] = (scale * dist) * ( (float)(Math.cos((theta+dtheta)*DTOR) * Math.sin((phi+dphi)*DTOR)) ) + y; // c) "high dtheta,high phi"y3
				vertices[m_currentVertex*3+2] = (scale * dist) * ( (float)(                 Math.sin((theta+dtheta)*DTOR)     ) ) + z; // c) "high dtheta,high phi"z3
				m_currentVertex++;
				// add UV
				m_UvBufferUsed = true;
				float uv_left   = (phi)/360.0f;
				float uv_right  = (phi+dphi)/360.0f;
				float uv_top    = (90+theta)/180.0f;      // vertical range was 180 degrees
				float uv_bottom = (90+theta+dtheta)/180.0f;
				uv_left  = uv_x1 + (uv_left*uv_width);
				uv_right = uv_x1 + (uv_right*uv_width);
				uv_top    = uv_y1 + (uv_top*uv_height);
				uv_bottom = uv_y1 + (uv_bottom*uv_height);
				// apply UV-Coordinates from "top of cone" to image center currently (due to uv_bottom,uv_top definition)
				// -> upside-down (when used for displaying simple x/y-image)!!!
				// a) "low dtheta,low phi"x1 -> *low* UVs at left
				m_currentVertex-=3;
				uvCoords[m_currentVertex*2+0] = uv_left; uvCoords[m_currentVertex*2+1] = uv_top;
				m_currentVertex++;
				// b) "high dtheta,low phi"x2 -> *high* UVs at left
				uvCoords[m_currentVertex*2+0] = uv_left; uvCoords[m_currentVertex*2+1] = uv_bottom;
				m_currentVertex++;
				// c) "high dtheta,high phi"x3 -> *high* UVs at right
				uvCoords[m_currentVertex*2+0] = uv_right;uvCoords[m_currentVertex*2+1] = uv_bottom;
				m_currentVertex++;
				// add indices for first triangle
				indices[m_currentIndex] = (short)(firstVertex + 0); m_currentIndex++;
				indices[m_currentIndex] = (short)(firstVertex + 2); m_currentIndex++;
				indices[m_currentIndex] = (short)(firstVertex + 1); m_currentIndex++;

				// add 2nd triangle (not needed at the poles)
				if (theta>-90 && theta<90)
				{
					dist = RandomDistances[Tools.array_modulo(theta,   6)][Tools.array_modulo(phi+dphi,   6)];
					vertices[m_currentVertex*3+0] = (scale * dist) * ( (float)(Math.cos(   theta     *DTOR) * Math.cos((phi+dphi)*DTOR) ) ) + x; // d) high dphi at current theta-low
					vertices[m_currentVertex*3+1] = (scale * dist) * ( (float)(Math.cos(   theta     *DTOR) * Math.sin((phi+dphi)*DTOR) ) ) + y; // d) high dphi at current theta-low
					vertices[m_currentVertex*3+2] = (scale * dist) * ( (float)(                 Math.sin(theta     *DTOR)                    )) + z; // d) high dphi at current theta-low
					// add UV
					uvCoords[m_currentVertex*2+0] = uv_right; uvCoords[m_currentVertex*2+1] = uv_top;
					m_currentVertex++;

					// add indices for 2nd triangle
					indices[m_currentIndex] = (short)(firstVertex + 0); m_currentIndex++; // this is again the first vertex of 1st triangle
					indices[m_currentIndex] = (short)(firstVertex + 3); m_currentIndex++;
					indices[m_currentIndex] = (short)(firstVertex + 2); m_currentIndex++;
				}
			} // for phi
		} // for theta
	}
	
	public void addTriangleFace_Zflat(float x1, float y1,
										float x2, float y2,
										float x3, float y3,
										float z_depth) throws Exception
	{
		// Needs 3 free vertices. Colours, uvs and normals are not written for this triangle.
		if ( m_currentVertex>(m_vertices_count-3) ) throw new Exception("GuiMesh: Can't call addTriangleFace_Zflat(), not enough Triangles reserved by SetupArray(): "+(m_vertices_count/3));
		int firstVertex = m_currentVertex;
		vertices[ (m_currentVertex*3)+0 ] = x1;
		vertices[ (m_currentVertex*3)+1 ] = y1;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x2;
		vertices[ (m_currentVertex*3)+1 ] = y2;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x3;
		vertices[ (m_currentVertex*3)+1 ] = y3;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		indices[ m_currentIndex ] = (short) (firstVertex + 0); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 1); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 2); m_currentIndex++;
	}
	
	public void addTriangleFace_colored(Coords pos1,ColorFloats col1, Coords pos2,ColorFloats col2, Coords pos3,ColorFloats col3) throws Exception
	{
		addTriangleFace_colored(pos1.x,pos1.y,pos1.z, pos2.x,pos2.y,pos2.z, pos3.x,pos3.y,pos3.z, col1.red,col1.green,col1.blue,col1.alpha,   col2.red,col2.green,col2.blue,col2.alpha,   col3.red,col3.green,col3.blue,col3.alpha);
	}

	public void addTriangleFace_colored_onGround(float x1, float z1, float x2, float z2, float x3, float z3, float y,ColorFloats col, float alpha1, float alpha2, float alpha3) throws Exception
	{
		addTriangleFace_colored(x1,y,z1, x2,y,z2, x3,y,z3, col.red,col.green,col.blue,alpha1,   col.red,col.green,col.blue,alpha2,   col.red,col.green,col.blue,alpha3);
	}

	public void addTriangleFace_colored(float x1, float y1, float z1,
										float x2, float y2, float z2,
										float x3, float y3, float z3,
										float r1, float g1, float b1, float a1,
										float r2, float g2, float b2, float a2,
										float r3, float g3, float b3, float a3) throws Exception
	{
		if ( m_currentVertex>(m_vertices_count-3) ) throw new Exception("GuiMesh: Can't call addTriangleFace_colored(), not enough Triangles reserved by SetupArray(): "+(m_vertices_count/3));
		int firstVertex = m_currentVertex;
		vertices[ (m_currentVertex*3)+0 ] = x1;
		vertices[ (m_currentVertex*3)+1 ] = y1;
		vertices[ (m_currentVertex*3)+2 ] = z1;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x2;
		vertices[ (m_currentVertex*3)+1 ] = y2;
		vertices[ (m_currentVertex*3)+2 ] = z2;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x3;
		vertices[ (m_currentVertex*3)+1 ] = y3;
		vertices[ (m_currentVertex*3)+2 ] = z3;
		m_currentVertex++; // prepare next vertex (next 3 entries)

		m_ColorBufferUsed = true;
		// Rewinds to the first of the three vertices just written, so colours line up with them.
		m_currentVertex-=3;
		// Colour components are expected in 0..1. For example, 0.5 gives 127, and 1.0 gives 255,
		// stored as byte -1 and read back as 255 by GL_UNSIGNED_BYTE.
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r1); // bring color back into scale 0-255, where 255 is BYTE_MAX
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g1);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b1);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a1);
		m_currentVertex++; // prepare next vertex
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r2); // bring color back into scale 0-255, where 255 is BYTE_MAX
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g2);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b2);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a2);
		m_currentVertex++; // prepare next vertex
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r3); // bring color back into scale 0-255, where 255 is BYTE_MAX
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g3);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b3);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a3);
		m_currentVertex++; // prepare next vertex

		// update indices (one triangle)
		// 0---1
		//  \
		//   2
		// store indices in this order, so that backface-culling works correctly
		indices[ m_currentIndex ] = (short) (firstVertex + 0); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 1); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 2); m_currentIndex++;
	}

	public void addUvCoordsForLastTriangle(float u1,float v1, float u2,float v2, float u3, float v3)
	{
		m_UvBufferUsed = true;
		// Rewinds over the 3 vertices written last. The caller must have just added a triangle, or
		// earlier uvs get overwritten.
		m_currentVertex-=3;
		uvCoords[ (m_currentVertex*2)+0] = u1;
		uvCoords[ (m_currentVertex*2)+1] = v1;
		m_currentVertex++; uvCoords[ (m_currentVertex*2)+0] = u2;
		uvCoords[ (m_currentVertex*2)+1] = v2;
		m_currentVertex++; uvCoords[ (m_currentVertex*2)+0] = u3;
		uvCoords[ (m_currentVertex*2)+1] = v3;
		m_currentVertex++;
	}

	// call this for one vertical line of "heightfield"
	// builds a quad from the ground and high points at x_start and x_end
	public void addHeightfieldQuad(float x_start, float x_end, float y_high_start, float y_high_end, float y_ground_start, float y_ground_end, float z_depth) throws Exception
	{
		if ( m_currentVertex>(m_vertices_count-4) ) throw new Exception("GuiMesh: Can't call addHeightfieldQuad(), not enough Quads reserved by SetupArray(): "+(m_vertices_count/4));
		// first ground then high for each x
		int firstVertex = m_currentVertex;
		vertices[ (m_currentVertex*3)+0 ] = x_start;
		vertices[ (m_currentVertex*3)+1 ] = y_ground_start;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x_start;
		vertices[ (m_currentVertex*3)+1 ] = y_high_start;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x_end;
		vertices[ (m_currentVertex*3)+1 ] = y_ground_end;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x_end;
		vertices[ (m_currentVertex*3)+1 ] = y_high_end;
		vertices[ (m_currentVertex*3)+2 ] = z_depth;
		m_currentVertex++; // prepare next vertex (next 3 entries)

		// update indices (TWO triangles)
		indices[ m_currentIndex ] = (short) (firstVertex + 0); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 1); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 2); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 2); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 1); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 3); m_currentIndex++;
	}

	// gray quads (just shades of gray)
	public void addColorForLastQuad(float brightness, float a)
	{ addColorsForLastQuad( brightness,brightness,brightness, a,   brightness,brightness,brightness, a,   brightness,brightness,brightness, a,     brightness,brightness,brightness, a); }

	public void addColorForLastQuad(float brightness)
	{ addColorsForLastQuad( brightness,brightness,brightness, 1.0f,    brightness,brightness,brightness, 1.0f,    brightness,brightness,brightness, 1.0f, brightness,brightness,brightness, 1.0f); }

	public void addColorsForLastQuad(float b1, float a1, float b2, float a2, float b3, float a3, float b4, float a4)
	{ addColorsForLastQuad( b1,b1,b1, a1,   b2,b2,b2, a2,   b3,b3,b3, a3,    b4,b4,b4, a4); }

	public void addColorForLastQuad(float r, float g, float b, float a)
	{
		addColorsForLastQuad(r, g, b, a,   r, g, b, a,   r, g, b, a,    r, g, b, a);
	}

	public void addColorForLastQuad(ColorFloats color)
	{ addColorsForLastQuad(color.red, color.green, color.blue, color.alpha,   color.red, color.green, color.blue, color.alpha,   color.red, color.green, color.blue, color.alpha,    color.red, color.green, color.blue, color.alpha); }

	public void addColorsForLastQuad(ColorFloats vertex1,ColorFloats vertex2,ColorFloats vertex3, ColorFloats vertex4)
	{
		addColorsForLastQuad(vertex1.red, vertex1.green, vertex1.blue, vertex1.alpha,
				vertex2.red, vertex2.green, vertex2.blue, vertex2.alpha,
				vertex3.red, vertex3.green, vertex3.blue, vertex3.alpha,
				vertex4.red, vertex4.green, vertex4.blue, vertex4.alpha);
	}

	public void addColorForLastQuad(ColorFloats color,
									float vertex1_alpha, float vertex2_alpha, float vertex3_alpha, float vertex4_alpha)
	{ addColorsForLastQuad(color.red, color.green, color.blue, vertex1_alpha,   color.red, color.green, color.blue, vertex2_alpha,   color.red, color.green, color.blue, vertex3_alpha,    color.red, color.green, color.blue, vertex4_alpha); }

	public void addColorsForLastQuad(float r1, float g1, float b1, float a1,
									 float r2, float g2, float b2, float a2,
									 float r3, float g3, float b3, float a3,
									 float r4, float g4, float b4, float a4)
	{
		m_ColorBufferUsed = true;
		// Rewinds over the last 4 vertices, so it must follow a 4-vertex add such as
		// addHeightfieldQuad().
		m_currentVertex-=4;
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r1); // bring color back into scale 0-255, where 255 is BYTE_MAX
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g1);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b1);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a1);
		m_currentVertex++; // prepare next vertex
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r2);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g2);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b2);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a2);
		m_currentVertex++; // prepare next vertex
		// Vertices 3 and 4 take their colours swapped. A caller can then give colours going around
		// the quad, while the vertices stay in the ground/high order that addHeightfieldQuad()
		// writes (index 2 is ground_end, index 3 is high_end). Normals in addNormalForLastQuad()
		// are not swapped.
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r4);   // note: third vertex takes the fourth color, fourth vertex the third
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g4);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b4);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a4);
		m_currentVertex++; // prepare next vertex
		colors[ (m_currentVertex*4)+0] = (byte) (255 * r3);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * g3);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b3);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * a3);
		m_currentVertex++; // prepare next vertex
	}

	// flat shading (all 4 vertices point the same way)
	public void addNormalForLastQuad(float nx, float ny, float nz)
	{ addNormalForLastQuad(nx,ny,nz, nx,ny,nz, nx,ny,nz, nx,ny,nz); }

	public void addNormalForLastQuad(float nx1, float ny1, float nz1,
										float nx2, float ny2, float nz2,
										float nx3, float ny3, float nz3,
										float nx4, float ny4, float nz4)
	{
		m_NormalBufferUsed = true;
		// Normals go to the last 4 vertices in written order, with no swap of 3 and 4.
		m_currentVertex-=4;
		normals[ (m_currentVertex*3)+0] = nx1;
		normals[ (m_currentVertex*3)+1] = ny1;
		normals[ (m_currentVertex*3)+2] = nz1;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		normals[ (m_currentVertex*3)+0] = nx2;
		normals[ (m_currentVertex*3)+1] = ny2;
		normals[ (m_currentVertex*3)+2] = nz2;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		normals[ (m_currentVertex*3)+0] = nx3;
		normals[ (m_currentVertex*3)+1] = ny3;
		normals[ (m_currentVertex*3)+2] = nz3;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		normals[ (m_currentVertex*3)+0] = nx4;
		normals[ (m_currentVertex*3)+1] = ny4;
		normals[ (m_currentVertex*3)+2] = nz4;
		m_currentVertex++; // prepare next vertex (next 3 entries)
	}

	// calculate center point of given quad and add 4 triangles pointing
	// from this center point to the vertices of the source-quad
	public void addQuad_4tris(float x1, float y1, float z1,
								float x2, float y2, float z2,
								float x3, float y3, float z3,
								float x4, float y4, float z4,
								// texture-coordinates correspond to quad vertices
								float u1, float v1, // tu1
								float u2, float v2, // tu2
								float u3, float v3, // tu3
								float u4, float v4, // tu4
								float nx,float ny, float nz, // normal, same for all 5 vertices
								float b1, float b2, float b3, float b4, float alpha, // vertex brightness (center gets the average), alpha for all 5 vertices
								float fifth_uv_divisor) throws Exception
	{
		// Uses 5 vertices and 12 indices, more than the 4 vertices and 6 indices that one
		// setupArraysQuadFaces() face reserves. Both the vertex and the index room are checked.
		if ( m_currentVertex>(m_vertices_count-5) || m_currentIndex>(m_indices_count-12) ) throw new Exception("BasicMesh: Can't call addQuad_4tris(), not enough vertices or indices reserved: " + m_vertices_count + ", " + m_indices_count);
		// use current offset to get first free vertex-slot (offset always represents the number of vertices, must be multiplied by 3 here)
		int firstVertex = m_currentVertex;
		vertices[ (m_currentVertex*3)+0 ] = x1;
		vertices[ (m_currentVertex*3)+1 ] = y1;
		vertices[ (m_currentVertex*3)+2 ] = z1;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x2;
		vertices[ (m_currentVertex*3)+1 ] = y2;
		vertices[ (m_currentVertex*3)+2 ] = z2;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x3;
		vertices[ (m_currentVertex*3)+1 ] = y3;
		vertices[ (m_currentVertex*3)+2 ] = z3;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		vertices[ (m_currentVertex*3)+0 ] = x4;
		vertices[ (m_currentVertex*3)+1 ] = y4;
		vertices[ (m_currentVertex*3)+2 ] = z4;
		m_currentVertex++; // prepare next vertex (next 3 entries)
		// fifth vertex: average of the other four
		float x5 = (x1+x2+x3+x4)/4.0f;
		float y5 = (y1+y2+y3+y4)/4.0f;
		float z5 = (z1+z2+z3+z4)/4.0f;
		vertices[ (m_currentVertex*3)+0 ] = x5;
		vertices[ (m_currentVertex*3)+1 ] = y5;
		vertices[ (m_currentVertex*3)+2 ] = z5;
		m_currentVertex++; // prepare next vertex (next 3 entries)

		// SUBTRIANGLE1
		indices[ m_currentIndex ] = (short) (firstVertex + 0); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 1); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 4); m_currentIndex++;
		// SUBTRIANGLE2
		indices[ m_currentIndex ] = (short) (firstVertex + 1); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 3); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 4); m_currentIndex++;
		// SUBTRIANGLE3
		indices[ m_currentIndex ] = (short) (firstVertex + 3); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 2); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 4); m_currentIndex++;
		// SUBTRIANGLE4
		indices[ m_currentIndex ] = (short) (firstVertex + 2); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 0); m_currentIndex++;
		indices[ m_currentIndex ] = (short) (firstVertex + 4); m_currentIndex++;

		// texture-coordinates
		m_UvBufferUsed = true;
		m_currentVertex-=5;
		uvCoords[ (m_currentVertex*2)+0] = u1;
		uvCoords[ (m_currentVertex*2)+1] = v1;
		m_currentVertex++; uvCoords[ (m_currentVertex*2)+0] = u2;
		uvCoords[ (m_currentVertex*2)+1] = v2;
		m_currentVertex++; uvCoords[ (m_currentVertex*2)+0] = u3;
		uvCoords[ (m_currentVertex*2)+1] = v3;
		m_currentVertex++; uvCoords[ (m_currentVertex*2)+0] = u4;
		uvCoords[ (m_currentVertex*2)+1] = v4;
		// Example: u values 0, 1, 0, 1 with a divisor of 4 give a centre u of 0.5.
		m_currentVertex++; float u5 = (u1+u2+u3+u4)/fifth_uv_divisor; // divisor other than 4 moves the center uv away from the average
		float v5 = (v1+v2+v3+v4)/fifth_uv_divisor;
		uvCoords[ (m_currentVertex*2)+0] = u5;
		uvCoords[ (m_currentVertex*2)+1] = v5;
		m_currentVertex++;

		// colors (brightness as gray, same alpha for all)
		m_ColorBufferUsed = true;
		m_currentVertex-=5;
		colors[ (m_currentVertex*4)+0] = (byte) (255 * b1);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * b1);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b1);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * alpha);
		m_currentVertex++;
		colors[ (m_currentVertex*4)+0] = (byte) (255 * b2);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * b2);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b2);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * alpha);
		m_currentVertex++;
		colors[ (m_currentVertex*4)+0] = (byte) (255 * b3);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * b3);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b3);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * alpha);
		m_currentVertex++;
		colors[ (m_currentVertex*4)+0] = (byte) (255 * b4);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * b4);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b4);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * alpha);
		m_currentVertex++;
		float b5 = (b1+b2+b3+b4)/4.0f;
		colors[ (m_currentVertex*4)+0] = (byte) (255 * b5);
		colors[ (m_currentVertex*4)+1] = (byte) (255 * b5);
		colors[ (m_currentVertex*4)+2] = (byte) (255 * b5);
		colors[ (m_currentVertex*4)+3] = (byte) (255 * alpha);
		m_currentVertex++;

		// same normal for all 5 vertices
		m_NormalBufferUsed = true;
		m_currentVertex-=5;
		for (int i=0;i<5;i++)
		{
			normals[ (m_currentVertex*3)+0] = nx;
			normals[ (m_currentVertex*3)+1] = ny;
			normals[ (m_currentVertex*3)+2] = nz;
			m_currentVertex++;
		}
	}

	public void addBasicMesh( BasicMesh partner_to_copy_from, Vector3D vertex_translation ) throws Exception
	{
		partner_to_copy_from.copyIntoBasicMesh(this,vertex_translation);
	}

	public void addMeshArrays_expanding(BasicMesh partner)
	{

	}

	public void copyIntoBasicMesh(BasicMesh target_to_copy_into, Vector3D vertex_translation) throws Exception
	{
		if (target_to_copy_into == null) throw new Exception("BasicMesh.copyIntoBasicMesh() given target_to_copy_into is null!");
		float[] copy_uvs = null;
		byte[] copy_colors = null;
		float[] copy_normals = null;
		if ( m_UvBufferUsed    ) copy_uvs = uvCoords;
		if ( m_ColorBufferUsed ) copy_colors = colors;
		if ( m_NormalBufferUsed) copy_normals = normals;
		// Only the m_currentVertex filled vertices and the m_currentIndex filled indices are copied,
		// so the target needs free room for those alone. Attributes whose flag is off are passed as
		// null and skipped.
		target_to_copy_into.addArrays( vertices, copy_uvs, copy_colors, copy_normals, Arrays.copyOf(indices, m_currentIndex), m_currentVertex, vertex_translation);
	}

	// add a template of dynamic size to our mesh
	public void addArrays( float[] newVertices, float[] newUvCoords, byte[] newColors, float[] newNormals, short[] newIndices, int vertices_count, Vector3D vertex_translation )
	{
		int i; // reuse variable
		if (newVertices != null)
		{
			if (vertex_translation == null)
			{
				// Untranslated vertices are copied as a flat block starting at the current vertex.
				for (i = 0; i < vertices_count * 3; i++) vertices[m_currentVertex * 3 + i] = newVertices[i];
			} else
			{
				for (i = 0; i < vertices_count * 3; i += 3)
				{ // one vertex (x,y,z) per step
					vertices[m_currentVertex * 3 + i + 0] = newVertices[i + 0] + vertex_translation.x;
					vertices[m_currentVertex * 3 + i + 1] = newVertices[i + 1] + vertex_translation.y;
					vertices[m_currentVertex * 3 + i + 2] = newVertices[i + 2] + vertex_translation.z;
				}
			}
		}
		if (newUvCoords != null)
		{
			m_UvBufferUsed = true;
			for (i = 0; i < vertices_count * 2; i++)
			{ uvCoords[m_currentVertex * 2 + i] = newUvCoords[i]; }
		}

		if (newColors != null)
		{
			m_ColorBufferUsed = true;
			for (i = 0; i < vertices_count * 4; i++)
			{ colors[m_currentVertex * 4 + i] = newColors[i]; }
		}

		if (newNormals != null)
		{
			m_NormalBufferUsed = true;
			for (i = 0; i < vertices_count * 3; i++)
			{ normals[m_currentVertex * 3 + i] = newNormals[i]; }	// store normals as received, without translation
		}

		if (newIndices != null)
		{
			// indices are relative to the copied mesh, so shift them by our current vertex count
			for (i = 0; i < newIndices.length; i++)
			{ indices[m_currentIndex + i] = (short) (m_currentVertex + newIndices[i]); }
			m_currentIndex += newIndices.length;
		}
		// Advances by the vertices_count copied vertices.
		if (newVertices!=null) m_currentVertex += vertices_count;
	}

	public void updateBoundingBox()
	{
		m_BoundingBox.reset();
		// Uses only filled vertices. With none, the box is whatever reset() leaves.
		for (int i=0;i<m_currentVertex;i++)
		{ m_BoundingBox.addPoint(vertices[i*3+0],vertices[i*3+1],vertices[i*3+2]); }
		m_BoundingBoxUpToDate = true;
	}

	public BoundingBox getBoundingBox()
	{
		if (!m_BoundingBoxUpToDate) updateBoundingBox();
		return m_BoundingBox;
	}
	
	/**
	 * Face count derived from filled vertices. Meshes built with 5-vertex quads or 4-vertex sphere
	 * segments do not divide evenly.
	 */
	public int getFacesCount() { return ( m_currentVertex / m_VerticesPerFace); }
	public int getVerticesCount(){ return m_currentVertex; }
	/**
	 * Upper bound for the appearCount passed to draw().
	 */
	public int getMaxAppearCount(){ return m_currentIndex; } // return max amount of (indices) that is drawable

	public void scale(float x_scale, float y_scale, float z_scale)
	{
		// Touches only filled vertices and leaves m_BoundingBoxUpToDate as it is. The cached box
		// is marked stale on the next convertArraysToBuffer().
		for (int i=0;i<m_currentVertex;i++)
		{
			vertices[i*3+0] *= x_scale;
			vertices[i*3+1] *= y_scale;
			vertices[i*3+2] *= z_scale;
		}
	}
	
	// Utility method for copying a sourceArray of floats into a targetBuffer of type FloatBuffer
	public static void copyFloatsIntoFloatBufferFast(float[] sourceArray, Buffer targetBuffer)
	{
		// copy complete array
		int count_of_floats_to_be_copied = sourceArray.length;
		int source_start_offset = 0;
		copyFloatsIntoBufferFastViaJNI(sourceArray,targetBuffer,count_of_floats_to_be_copied,source_start_offset);
		// For a FloatBuffer the limit counts floats, so drawing sees exactly the source array
		// length.
		targetBuffer.position(0);
		targetBuffer.limit(count_of_floats_to_be_copied);
	}
	
	private static void copyFloatsIntoFloatBufferSlow(float[] sourceArray, FloatBuffer targetBuffer)
	{
		targetBuffer.put(sourceArray);
		targetBuffer.position(0);
	}
	
	// implemented in the native library 'dripFXjni'
	public synchronized static native void copyFloatsIntoBufferFastViaJNI(float[] sourceArray, Buffer targetBuffer, int count, int sourceStartOffset);
	public synchronized static native void copyFloatsIntoBufferPositionFastViaJNI(float[] sourceArray, Buffer targetBuffer,int count, int sourceStartOffset,int targetStartOffset);
}
