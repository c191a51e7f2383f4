package com.pelmera.tools;

import android.content.Context;

/** Loads shape files and prepares everything for gpu drawing
 */
public class ShapeMeshLoader extends ShapeFileReader
{
    protected BasicMesh m_StaticMesh = null;
    protected LineMesh m_OutlineMesh = null;
    protected Coords m_AppendOffset = new Coords( 0f, 0f, 0f);

    protected ColorFloats m_ColorPart0 = new ColorFloats( 0.05f, 0.05f, 0.05f );
    protected ColorFloats m_ColorPart1 = new ColorFloats( 1f, 1f, 1f );
    protected ColorFloats m_ColorPart2 = new ColorFloats( 1f, 0.75f, 0f ); // orange

    protected LogOutput m_DebugLog = null;
    protected PhoneAbilities m_PhoneAbilities = null;

    protected int m_AdditionalTriangles = 0;


    //----- Settings -----

    // set new color for body
    public void setPartColors( ColorFloats part0, ColorFloats part1 ) { m_ColorPart0 = part0; m_ColorPart1 = part1; }

    /** de-activates the basic finalize convert. This means, after inits, you have to call convertArray_finalize()
     * yourself, so more triangle data can be added to the static mesh first.
     * @param space_to_reserve_for_additional_triangles space additionally reserved in the arrays of the static mesh.
     */
    public void prepareToExtendMesh_NotOutlines( int space_to_reserve_for_additional_triangles )
    {
        // Any nonzero value turns off the automatic convertArray_finalize() in initMesh.
        m_AdditionalTriangles = space_to_reserve_for_additional_triangles;
    }
    //----- Init / File Loading -----

    // Reads the given vector shape file and appends its triangles, moved by the given offset, to the given mesh
    public void initMesh( LogOutput debugLog, PhoneAbilities phoneAbilities, Context context, String asset_filename, float scale,
                          BasicMesh mesh_for_append, Coords append_offset )
    {
        // In append mode prepareMeshes keeps this mesh rather than creating one, so it must
        // already have room for the file's triangles.
        m_StaticMesh = mesh_for_append;
        m_AppendOffset = append_offset;

        initMesh( debugLog, phoneAbilities, context, asset_filename, scale );
    }

    // Reads the given vector shape file and converts it into static mesh data and line mesh data
    public void initMesh( LogOutput debugLog, PhoneAbilities phoneAbilities, Context context, String asset_filename, float scale )
    {
        m_DebugLog = debugLog;
        m_PhoneAbilities = phoneAbilities;
        // reads and prepares everything
        readShapeFile( context, asset_filename, scale );

        // finalize right away, unless more triangles are going to be added later
        if( m_AdditionalTriangles == 0 )
            convertArray_finalize();
    }

    public void convertArray_finalize()
    {
        // converts data arrays of both meshes into buffers
        m_StaticMesh.convertArraysToBuffer();
        m_OutlineMesh.convertArraysToBuffer();
    }

    //----- Getters -----

    public BasicMesh getStaticMesh() { return m_StaticMesh; }
    public BasicMesh getOutlineMesh() { return m_OutlineMesh; }

    //----- Callbacks from ShapeFileReader ------------

    protected void prepareMeshes( int total_triangles, int[] part_triangle_counts, int count_of_parts, int outline_count ) throws Exception
    {
        if( m_StaticMesh == null )
        {
            m_StaticMesh = new BasicMesh( m_DebugLog, m_PhoneAbilities );
            // Reserves the file's triangles plus the extra space requested through
            // prepareToExtendMesh_NotOutlines.
            m_StaticMesh.setupArraysTriangleFaces( m_AdditionalTriangles + total_triangles ); // allow also later mesh extension
        }
        // A new outline mesh is created on every load, even when appending to an existing static
        // mesh.
        m_OutlineMesh = new LineMesh( m_DebugLog, m_PhoneAbilities );
        m_OutlineMesh.setupArraysLines( outline_count );
    }

    protected void addTriangle( Coords pos1, Coords pos2, Coords pos3, int current_part ) throws Exception
    {
        // Part 0 uses the first color and every later part the second. Colors are baked in, so
        // setPartColors must come before initMesh.
        ColorFloats cur_col = m_ColorPart0;
        if( current_part >= 1 )
            cur_col = m_ColorPart1;

        // Shifts the reader's Coords in place. This is harmless because the reader rewrites every
        // component before the next primitive.
        pos1.add( m_AppendOffset );
        pos2.add( m_AppendOffset );
        pos3.add( m_AppendOffset );

        // add triangle (directly baking in color)
        m_StaticMesh.addTriangleFace_colored( pos1, cur_col, pos2, cur_col, pos3, cur_col );
    }

    protected void addCircle( int circle_count_of_triangles, Coords pos1, float radius, float starting_angle_degree,
                              float ending_angle_degree, int current_part ) throws Exception
    {
        ColorFloats cur_col = m_ColorPart0;
        if( current_part >= 1 )
            cur_col = m_ColorPart1;

        pos1.add( m_AppendOffset );

        m_StaticMesh.addTriangledCircle_colored( circle_count_of_triangles, pos1, radius, starting_angle_degree, ending_angle_degree, cur_col, cur_col );
    }

    protected void addLine( Coords pos1, Coords pos2 ) throws Exception
    {
        pos1.add( m_AppendOffset );
        pos2.add( m_AppendOffset );

        m_OutlineMesh.addLine( pos1, pos2 );
    }
}
